/*
 * Carries an int result together with a _Request value.
 */
package com.oblaza.phoenixdartHK.apis;

public class AuthLogout {
    public int result;
    public _Request request;
}
