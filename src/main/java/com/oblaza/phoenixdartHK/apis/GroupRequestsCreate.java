/*
 * Holds the sender name, member count and names, image URLs, a name, and int group_request_id and
 * group_id, with a _Request.
 */
package com.oblaza.phoenixdartHK.apis;

public class GroupRequestsCreate {
    public String sender_name;
    public int member_count;
    public String image_url;
    public String medium_thumbnail_url;
    public String thumbnail_url;
    public String member_names;
    public String name;
    public int group_request_id;
    public int group_id;

    public _Request request;
}
