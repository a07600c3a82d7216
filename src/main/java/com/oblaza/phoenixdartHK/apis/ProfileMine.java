/*
 * Holds a profile's status, int member_id, account id, name, three image URLs, birthday and
 * gender, with a _Request.
 */
package com.oblaza.phoenixdartHK.apis;

public class ProfileMine {
    public String status;
    public int member_id;
    public String account_id;
    public String name;
    public String image_url;
    public String thumbnail_url;
    public String medium_thumbnail_url;
    public String birthday;
    public String gender;

    public _Request request;
}
