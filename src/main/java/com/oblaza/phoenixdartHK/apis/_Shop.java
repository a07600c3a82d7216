/*
 * Public-field record for one shop: latitude and longitude, distance as a String, three shop-kind
 * flags and an embedded _Request.
 */
package com.oblaza.phoenixdartHK.apis;

public class _Shop {
    public String address;
    public String distance;
    public String image_url;
    public boolean is_new_shop;
    public boolean is_vs_shop;
    public boolean is_vss_shop;
    public double latitude;
    public double longitude;
    public String name;
    public String news;
    public String phone;
    public _Request request;
    public int shop_id;
}
