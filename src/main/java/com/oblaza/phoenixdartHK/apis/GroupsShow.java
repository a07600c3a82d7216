/*
 * Holds one group's ids, member names and count, image URLs, name, owner flag and introduction,
 * plus three _MemberInfo lists: invited, members and request.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class GroupsShow {
    public int channel_id;
    public String member_names;
    public int member_count;
    public String image_url;
    public String thumbnail_url;
    public String medium_thumbnail_url;
    public String name;
    public int group_id;
    public boolean owner;
    public String introduction;
    public List<_MemberInfo> invited;
    public List<_MemberInfo> members;
    /**
     * Unlike the other classes here, request is a list of _MemberInfo entries rather than a
     * _Request, so this class holds no _Request value.
     */
    public List<_MemberInfo> request;

    /**
     * updated_at is a String in this _Channel, while the other _Channel types hold it as a long.
     */
    public final class _Channel {
        public String type;
        public int member_count;
        public String member_names;
        public String updated_at;
        public int parent_id;
        public int channel_id;
        public String last_message;
    }
}
