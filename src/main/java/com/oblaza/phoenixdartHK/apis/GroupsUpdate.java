/*
 * Same group fields as GroupsCreate: channel and group ids, member count and names, image URLs, a
 * name, a _Request and a nested _Channel.
 */
package com.oblaza.phoenixdartHK.apis;

public class GroupsUpdate {
    public int channel_id;
    public int member_count;
    public String image_url;
    public String medium_thumbnail_url;
    public String thumbnail_url;
    public String member_names;
    public String name;
    public int group_id;

    public _Request request;
    public _Channel channel;

    /**
     * Channel record with a long updated_at and no last_message.
     */
    public final class _Channel {
        public String type;
        public int member_count;
        public String member_names;
        public long updated_at;
        public int channel_id;
        public int parent_id;
    }
}
