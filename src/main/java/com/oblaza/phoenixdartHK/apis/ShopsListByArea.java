/*
 * Pairs a request object with a list of shops; shop_list stays null until assigned.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class ShopsListByArea {

    public ShopsListByArea() {}

    public _Request request;

    public List<_Shop> shop_list;

}
