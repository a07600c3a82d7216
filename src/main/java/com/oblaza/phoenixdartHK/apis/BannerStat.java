/*
 * Holds two strings, a link and an image, and no _Request field.
 */
package com.oblaza.phoenixdartHK.apis;

public class BannerStat {
    public String link;
    public String image;
}
