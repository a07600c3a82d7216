/*
 * Holds the request's status, int friend_request_id, account id, name and image URL, plus a
 * _Request.
 */
package com.oblaza.phoenixdartHK.apis;

public class FriendRequestsCreate {
    public String status;
    public int friend_request_id;
    public String account_id;
    public String name;
    public String image_url;

    public _Request request;
}
