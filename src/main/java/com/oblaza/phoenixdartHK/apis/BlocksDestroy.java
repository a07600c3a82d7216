/*
 * Holds a _Target, a type string and a _Request value, with the same fields as BlocksRestore.
 */
package com.oblaza.phoenixdartHK.apis;

public class BlocksDestroy {
    public _Target target;
    public String type;

    public _Request request;

    /**
     * Target record carrying both group_id and member_id; an int that is never assigned stays 0.
     */
    public final class _Target {
        public String image_url;
        public String thumbnail_url;
        public String medium_thumbnail_url;
        public int group_id;
        public int member_id;
        public String account_id;
        public String status;
        public String name;
        public String gender;
        public String birthday;
    }
}
