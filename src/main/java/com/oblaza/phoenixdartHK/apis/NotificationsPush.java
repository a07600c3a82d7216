/*
 * Holds type, message, sender, channel and parent fields plus alert text, and has no _Request
 * field.
 */
package com.oblaza.phoenixdartHK.apis;

public class NotificationsPush {
    public String type;
    public int message_id;
    public String message_type;
    public String sender_id;
    public int channel_id;
    public String channel_name;
    public String channel_type;
    public int parent_id;
    public String alert;
}
