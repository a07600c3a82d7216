/*
 * Public-field record for a member's profile data.
 */
package com.oblaza.phoenixdartHK.apis;

public class _MemberInfo {
    public String account_id;
    public String birthday;
    public String gender;
    /**
     * header_check is the only field with an explicit starting value, 0.
     */
    public int header_check = 0;
    public String image_url;
    public boolean is_request_member;
    public String medium_thumbnail_url;
    public int member_id;
    public String name;
    public String status;
    public String thumbnail_url;
}
