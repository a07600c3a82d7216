/*
 * Holds name, gender, birthday and profile strings, a solar flag and a _Request.
 */
package com.oblaza.phoenixdartHK.apis;

public class ProfileDefault {
    public String name;
    public String gender;
    public String birthday;
    public String profile;
    public boolean solar;

    public _Request request;
}
