/*
 * Holds two ints, member_id and friend_id, and no _Request field.
 */
package com.oblaza.phoenixdartHK.apis;

public class FriendsCheck {
    public int member_id;
    public int friend_id;
}
