/*
 * Holds session fields as public strings, one int and one boolean: m_seq, session_key, avatar
 * name, flag and image URL, login_id, encrypted_login_pw, web_auth_key, device_token and more,
 * plus a _Request.
 */
package com.oblaza.phoenixdartHK.apis;

public class Session {
    public String type;
    public int m_seq;
    public String session_key;
    public String avatar_name;
    public boolean use_avatar;
    public String avatar_image_url;
    public String login_id;
    public String encrypted_login_pw;
    public String gender;
    public String rfid;
    public String web_auth_key;
    public String mem_type;
    public String device_token;
    public String primary_card_image_url;

    public _Request request;
}
