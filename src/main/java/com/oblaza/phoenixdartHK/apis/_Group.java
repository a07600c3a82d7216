/*
 * Public-field record for a group; it nests its own narrower _Channel type instead of using the
 * top-level _Channel class.
 */
package com.oblaza.phoenixdartHK.apis;

public class _Group {
    public _Channel channel;
    public int channel_id;
    public boolean deleted;
    public int group_id;
    public String image_url;
    public String introduction;
    public boolean is_first_not_owner;
    public boolean is_first_owner;
    public boolean is_owner;
    public String medium_thumbnail_url;
    public int member_count;
    public String member_names;
    public String name;
    public String thumbnail_url;

    /**
     * Inside _Group this name hides the package's top-level _Channel and keeps only a subset of
     * its fields. As a non-static inner class, each instance needs an enclosing _Group.
     */
    public final class _Channel {
        public int channel_id;
        public String last_message;
        public int member_count;
        public String member_names;
        public int parent_id;
        public String type;
        public int updated_at;
    }
}
