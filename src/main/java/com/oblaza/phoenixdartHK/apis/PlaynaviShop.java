/*
 * Holds a name, a list of _Players and a _Request, with the same shape as PlaynaviClub.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class PlaynaviShop {
    public String name;

    /**
     * Declared separately from the _Players types in PlaynaviClub and PlaynaviFriend, so Java
     * treats them as distinct types despite identical fields.
     */
    public final class _Players {
        public int channel_id;
        public String rfid;
        public String name;
        public String friend_name;
        public String thumbnail_url;
        public String profile;
        public int shop_id;
        public String shop_name;
        public boolean is_playing;
        public String ago;
        public boolean is_talk_friend;
    }

    public List<_Players> players;

    public _Request request;
}
