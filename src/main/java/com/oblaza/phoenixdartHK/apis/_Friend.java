/*
 * Public-field record for one friend entry.
 */
package com.oblaza.phoenixdartHK.apis;

public class _Friend {
    public String account_id;
    public int channel_id;
    public long created_at;
    public int friend_id;
    public String image_url;
    public boolean is_checked;
    public boolean is_playing;
    public String medium_thumbnail_url;
    public int member_id;
    public String name;
    public String rfid;
    public String status;
    public String thumbnail_url;

    /**
     * check is the only field with an initial value, so it is false on each new instance and stays
     * separate from is_checked.
     */
    public boolean check = false;
}
