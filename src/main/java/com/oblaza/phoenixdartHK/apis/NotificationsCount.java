/*
 * Holds five int counts, all, channels, recommendations, friends and groups, plus a _Request.
 */
package com.oblaza.phoenixdartHK.apis;

public class NotificationsCount {
    public int all;
    public int channels;
    public int recommendations;
    public int friends;
    public int groups;

    public _Request request;
}
