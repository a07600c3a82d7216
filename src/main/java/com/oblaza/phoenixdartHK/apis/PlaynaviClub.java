/*
 * Holds a name, a list of _Players and a _Request; PlaynaviShop has the same shape, and
 * PlaynaviFriend lacks only the name.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class PlaynaviClub {
    public String name;

    /**
     * Each Playnavi class declares its own _Players, so a PlaynaviClub._Players cannot be assigned
     * to a PlaynaviShop._Players even though their fields match.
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
