/*
 * Holds an html string together with a _Request value.
 */
package com.oblaza.phoenixdartHK.apis;

public class LegalTalkTos {
    public String html;

    public _Request request;
}
