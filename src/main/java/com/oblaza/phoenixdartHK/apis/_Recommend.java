/*
 * Public-field record for a recommended member, with flags for friendship and for sent, received
 * or requested state, plus the matching ids as strings.
 */
package com.oblaza.phoenixdartHK.apis;

public class _Recommend {
    public String account_id;
    public String birthday;
    public int channel_id;
    public String gender;
    public String image_url;
    public boolean is_friend;
    public String medium_thumbnail_url;
    public int member_id;
    public String name;
    public boolean received;
    public String received_id;
    public boolean requested;
    public String rfid;
    public boolean sent;
    public String sent_id;
    public String status;
    public String thumbnail_url;
}
