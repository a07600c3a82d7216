/*
 * Carries one socket message as plain public fields; created_at is a long and, like message_id,
 * stays 0 until set.
 */
package com.oblaza.phoenixdartHK.apis;

public class SocketMessage {

    public String request_id;

    public int message_id;

    public String text;

    public String sender_name;

    public String sender_image_url;

    public String title_image_url;

    public long created_at;

    public String message;

    public String type;

}
