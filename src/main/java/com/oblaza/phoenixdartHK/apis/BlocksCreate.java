/*
 * Holds a _Target describing the affected member, a type string and a _Request value.
 */
package com.oblaza.phoenixdartHK.apis;

public class BlocksCreate {
    public _Target target;
    public String type;

    public _Request request;

    /**
     * Target record; unlike the ones in BlocksDestroy and BlocksRestore it carries an int id but
     * no group_id.
     */
    public final class _Target {
        public String image_url;
        public String thumbnail_url;
        public String medium_thumbnail_url;
        public int member_id;
        public String account_id;
        public String status;
        public String name;
        public String gender;
        public String birthday;
        public int id;
    }
}
