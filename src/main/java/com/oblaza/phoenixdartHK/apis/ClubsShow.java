/*
 * Holds an int id, name, news and club_event strings, and a _Request.
 */
package com.oblaza.phoenixdartHK.apis;

public class ClubsShow {
    public int id;
    public String name;
    public String news;
    public String club_event;

    public _Request request;
}
