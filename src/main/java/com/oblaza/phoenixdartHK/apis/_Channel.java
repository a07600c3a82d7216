/*
 * Plain public-field holder for a chat channel's data; it has no methods, so callers read and
 * write the fields directly.
 */
package com.oblaza.phoenixdartHK.apis;

public class _Channel {
    public int channel_id;
    public boolean deleted;
    public String image_url;
    public boolean is_first_friend;
    public boolean is_first_group;
    public String last_message;
    public String medium_thumbnail_url;
    public int member_count;
    public String member_names;
    public String name;
    public int parent_id;
    public String rfid;
    public String thumbnail_url;
    public String type;
    public int unread_messages_count;
    /**
     * This is a long, unlike the int updated_at in _Group's nested _Channel.
     */
    public long updated_at;
}
