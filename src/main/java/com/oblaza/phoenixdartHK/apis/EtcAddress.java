/*
 * Holds a single address string alongside a _Request value.
 */
package com.oblaza.phoenixdartHK.apis;

public class EtcAddress {
    public String address;

    public _Request request;
}
