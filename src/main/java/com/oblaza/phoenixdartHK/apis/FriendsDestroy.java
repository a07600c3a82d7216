/*
 * Holds one member's profile fields, an int member_id plus account, image, status, name, gender
 * and birthday strings, with a _Request.
 */
package com.oblaza.phoenixdartHK.apis;

public class FriendsDestroy {
    public int member_id;
    public String account_id;
    public String image_url;
    public String thumbnail_url;
    public String medium_thumbnail_url;
    public String status;
    public String name;
    public String gender;
    public String birthday;

    public _Request request;
}
