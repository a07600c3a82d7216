/*
 * Holds three int fields named g, s and p, plus a _Request.
 */
package com.oblaza.phoenixdartHK.apis;

public class CoinStat {
    public int g;
    public int s;
    public int p;

    public _Request request;
}
