/*
 * Holds the same fields as ProfileMine in a different order: profile strings, an int member_id and
 * a _Request.
 */
package com.oblaza.phoenixdartHK.apis;

public class ProfileUpdate {
    public String status;
    public String account_id;
    public String thumbnail_url;
    public String medium_thumbnail_url;
    public String image_url;
    public String name;
    public int member_id;
    public String birthday;
    public String gender;

    public _Request request;
}
