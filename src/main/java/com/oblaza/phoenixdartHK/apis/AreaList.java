/*
 * Holds a _Request value and a list of _Area entries, each with a code, a name and a has_children
 * flag.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class AreaList {
    public _Request request;
    public List<_Area> area_list;

    public final class _Area {
        public String area_code;
        public String name;
        public boolean has_children;
    }
}
