/*
 * Same shape as the other shop lists: a request plus shops, null until set.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class ShopsListByLocation {

    public ShopsListByLocation() {}

    public _Request request;

    public List<_Shop> shop_list;

}
