/*
 * Same card field set as BlockCreate, CardsPrimary and CardsShow; the float stats each pair with a
 * float difference field, and the image URLs are plain strings.
 */
package com.oblaza.phoenixdartHK.apis;

import com.google.gson.annotations.SerializedName;

public class CardsUpdate {
    public int home_shop_id;
    public int home_club_id;
    public String card_number;
    public String name;
    public String profile;
    public boolean is_profile_open;
    /**
     * Gson maps the reserved word "class" from JSON onto class_name, since Java cannot declare a
     * field with that name.
     */
    @SerializedName("class")
    public String class_name;
    public String class_image_url;
    public int rank;
    public String rank_image_url;
    public int title;
    public String title_image_url;
    public float rating;
    public float rating_difference;
    public float mpr;
    public float mpr_difference;
    public float ppd;
    public float ppd_difference;
    public String style_image_url;
    public int style_remain_day;
    public String rfid;
    public String image_url;

    public _Request request;
}
