/*
 * Holds a settings result as public fields; any field left unset keeps its Java default of null, 0
 * or false.
 */
package com.oblaza.phoenixdartHK.apis;

public class Settings {

    public Settings() {}

    public _Request request;

    public int friend_blocks_count;

    public int group_blocks_count;

    public boolean allow_message_preview;

    public boolean allow_push_notification;

}
