/*
 * Carries only a _Request value and no other data.
 */
package com.oblaza.phoenixdartHK.apis;

public class ProfilePhotoDestroy {
    public _Request request;
}
