/*
 * Holds groups split into owner and not_owner lists inside _GroupList, an all list, and an int
 * count for each split.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class GroupsList {
    public _GroupList group_list;
    public List<_Group> all;
    public int count_owner;
    public int count_not_owner;

    public _Request request;

    public final class _GroupList {
        public List<_Group> owner;
        public List<_Group> not_owner;
    }
}
