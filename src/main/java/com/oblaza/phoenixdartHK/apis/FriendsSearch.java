/*
 * Same shape as FriendsList: a _Friend list and a _Request.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class FriendsSearch {
    public List<_Friend> friend_list;

    public _Request request;
}
