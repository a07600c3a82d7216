/*
 * Wraps a list of _GroupRequest entries together with a _Request value.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class GroupRequestsList {
    public List<_GroupRequest> group_request_list;

    public _Request request;
}
