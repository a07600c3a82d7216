/*
 * Holds six values, from level to defense, all stored as strings rather than numbers, plus a
 * _Request.
 */
package com.oblaza.phoenixdartHK.apis;

public class PlanetStat {
    public String level;
    public String exp;
    public String rainbow_rings;
    public String mem_sub_points;
    public String offense;
    public String defense;

    public _Request request;
}
