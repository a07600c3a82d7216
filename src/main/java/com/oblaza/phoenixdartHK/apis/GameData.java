/*
 * Holds one str string field alongside a _Request value.
 */
package com.oblaza.phoenixdartHK.apis;

public class GameData {
    public String str;

    public _Request request;
}
