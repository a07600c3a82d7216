/*
 * Carries a boolean result, false when unset, and a _Request value.
 */
package com.oblaza.phoenixdartHK.apis;

public class FriendRequestsAccept {
    public boolean result;

    public _Request request;
}
