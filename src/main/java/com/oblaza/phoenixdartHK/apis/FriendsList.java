/*
 * Wraps a list of _Friend entries together with a _Request value.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class FriendsList {
    public List<_Friend> friend_list;

    public _Request request;
}
