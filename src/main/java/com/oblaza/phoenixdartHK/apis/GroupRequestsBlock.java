/*
 * Holds a _Target group, a type string, a _Channel and a _Request; the Blocks types carry no
 * channel at the top level.
 */
package com.oblaza.phoenixdartHK.apis;

public class GroupRequestsBlock {
    public _Target target;
    public String type;

    public _Channel channel;

    public _Request request;

    /**
     * Target describing a group: channel and group ids, image URLs, member names and count, and a
     * name.
     */
    public final class _Target {
        public int channel_id;
        public String image_url;
        public String thumbnail_url;
        public String medium_thumbnail_url;
        public int group_id;
        public String member_names;
        public int member_count;
        public String name;
    }

    /**
     * Channel record with a long updated_at; as a non-static inner class it needs a
     * GroupRequestsBlock instance to be created in Java code.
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
