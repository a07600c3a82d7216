/*
 * Pairs a request with one Latest entry of serial, type, version, link and obsoleted; latest stays
 * null until assigned.
 */
package com.oblaza.phoenixdartHK.apis;

public class VersionLatest {

    public VersionLatest() {}

    public _Request request;

    public Latest latest;

    public final class Latest {

        public int serial;

        public String type;

        public String version;

        public String link;

        public int obsoleted;
    }

}
