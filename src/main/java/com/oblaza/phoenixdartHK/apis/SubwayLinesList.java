/*
 * Lists lines, each with name, code and area_name; _Line is a non-static inner class bound to an
 * enclosing SubwayLinesList instance.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class SubwayLinesList {

    public SubwayLinesList() {}

    public _Request request;

    public List<_Line> line_list;

    public final class _Line {

        public String name;

        public String code;

        public String area_name;
    }

}
