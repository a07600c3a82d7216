/*
 * Same outer shape as BlocksCreate: a _Target, a type string and a _Request.
 */
package com.oblaza.phoenixdartHK.apis;

public class FriendRequestsBlock {
    public _Target target;
    public String type;

    public _Request request;

    /**
     * Target record with int id and member_id; its field order differs from BlocksCreate._Target,
     * but the names and types match.
     */
    public final class _Target {
        public int member_id;
        public String account_id;
        public String image_url;
        public String thumbnail_url;
        public String medium_thumbnail_url;
        public String status;
        public String name;
        public String gender;
        public String birthday;
        public int id;
    }
}
