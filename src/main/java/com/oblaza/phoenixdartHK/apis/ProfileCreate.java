/*
 * Holds an int id alongside every ProfileMine field: status, member and account ids, name, image
 * URLs, birthday and gender, plus a _Request.
 */
package com.oblaza.phoenixdartHK.apis;

public class ProfileCreate {
    public int id;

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
