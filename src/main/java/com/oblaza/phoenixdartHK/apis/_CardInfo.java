/*
 * Plain public-field holder for a card's data, whose field names Gson matches to JSON keys.
 */
package com.oblaza.phoenixdartHK.apis;

import com.google.gson.annotations.SerializedName;

public class _CardInfo {
    public String card_number;
    public String class_image_url;
    /**
     * The JSON key "class" lands here, because class is a reserved word in Java and can't be used
     * as a field name.
     */
    @SerializedName("class")
    public String class_name;
    public int home_club_id;
    public int home_shop_id;
    public String image_url;
    public boolean is_profile_open;
    public float mpr;
    public float mpr_difference;
    public String name;
    public float ppd;
    public float ppd_difference;
    public String profile;
    public int rank;
    public String rank_image_url;
    public float rating;
    public float rating_difference;
    public String rfid;
    public int title;
    public String title_image_url;
}
