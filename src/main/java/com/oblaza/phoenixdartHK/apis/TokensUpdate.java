/*
 * Holds only a boolean result, which stays false unless assigned.
 */
package com.oblaza.phoenixdartHK.apis;

public class TokensUpdate {

    public TokensUpdate() {}

    public boolean result;

}
