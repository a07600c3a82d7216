/*
 * Holds a list of _Players and a _Request, without the name field that PlaynaviClub and
 * PlaynaviShop carry.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class PlaynaviFriend {
    /**
     * ago is a String here, whereas FriendsPlayers._Players holds it as an int.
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
