/*
 * Holds one channel's type, member count and names, long updated_at, channel and parent ids, last
 * message and a _Request.
 */
package com.oblaza.phoenixdartHK.apis;

public class ChannelsLeave {
    public String type;
    public int member_count;
    public String member_names;
    public long updated_at;
    public int channel_id;
    public int parent_id;
    public String last_message;

    public _Request request;
}
