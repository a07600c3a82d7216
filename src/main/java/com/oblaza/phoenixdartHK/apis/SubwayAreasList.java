/*
 * Lists areas by name and code; _Areas is a non-static inner class, so each instance needs an
 * enclosing SubwayAreasList.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class SubwayAreasList {

    public SubwayAreasList() {}

    public _Request request;

    public List<_Areas> area_list;

    public final class _Areas {

        public String name;

        public String code;
    }

}
