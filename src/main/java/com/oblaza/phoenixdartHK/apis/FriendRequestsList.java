/*
 * Wraps a list of _FriendRequest entries together with a _Request value.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class FriendRequestsList {
    public List<_FriendRequest> friend_request_list;

    public _Request request;
}
