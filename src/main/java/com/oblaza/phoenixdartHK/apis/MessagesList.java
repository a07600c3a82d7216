/*
 * Wraps a list of _Message entries together with a _Request value.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class MessagesList {
    public List<_Message> message_list;

    public _Request request;
}
