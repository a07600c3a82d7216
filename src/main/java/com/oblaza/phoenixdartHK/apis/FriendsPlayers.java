/*
 * Holds a list of _Players entries and a _Request value.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class FriendsPlayers {
    public List<_Players> players;

    public _Request request;

    /**
     * Player record; ago is an int here, whereas the _Players types in PlaynaviClub,
     * PlaynaviFriend and PlaynaviShop hold it as a String.
     */
    public final class _Players {
        public int m_seq;
        public String rfid;
        public String name;
        public String profile;
        public int shop_id;
        public String shop_name;
        public String thumbnail_url;
        public String medium_thumbnail_url;
        public boolean is_playing;
        public int ago;
    }
}
