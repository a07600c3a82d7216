/*
 * Holds profile strings plus rfid, int member_id and channel_id, and an is_friend flag, with a
 * _Request; birthday and gender are kept as strings.
 */
package com.oblaza.phoenixdartHK.apis;

public class ProfileShow {
    public String name;
    public String image_url;
    public String medium_thumbnail_url;
    public String thumbnail_url;
    public String rfid;
    public String gender;
    public String birthday;
    public String status;
    public String account_id;
    public int member_id;
    public boolean is_friend;
    public int channel_id;

    public _Request request;
}
