/*
 * Public-field record for one friend request, identified by friend_request_id, with the sender's
 * name and image URLs.
 */
package com.oblaza.phoenixdartHK.apis;

public class _FriendRequest {
    public String account_id;
    public int friend_request_id;
    public String image_url;
    public String medium_thumbnail_url;
    public String name;
    public String status;
    public String thumbnail_url;
}
