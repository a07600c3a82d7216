/*
 * Has every ChannelsLeave field plus an unread message count, three image URL strings and a name,
 * along with a _Request value.
 */
package com.oblaza.phoenixdartHK.apis;

public class ChannelsShow {
    public String type;
    public int member_count;
    public String member_names;
    public long updated_at;
    public int channel_id;
    public int parent_id;
    public String last_message;
    public int unread_messages_count;
    public String image_url;
    public String thumbnail_url;
    public String medium_thumbnail_url;
    public String name;

    public _Request request;
}
