/*
 * Public-field record for one group request, identified by group_request_id and tied to its group
 * by group_id, with sender_name and a member summary.
 */
package com.oblaza.phoenixdartHK.apis;

public class _GroupRequest {
    public int group_id;
    public int group_request_id;
    public String image_url;
    public String medium_thumbnail_url;
    public int member_count;
    public String member_names;
    public String name;
    public String sender_name;
    public String thumbnail_url;
}
