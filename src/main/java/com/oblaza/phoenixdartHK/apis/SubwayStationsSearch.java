/*
 * Station search result; unlike SubwayStationsList, each _Station's code is an int and it also
 * carries area_name, so the two station types are not interchangeable.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class SubwayStationsSearch {

    public SubwayStationsSearch() {}

    public _Request request;

    public List<_Station> station_list;

    public final class _Station {

        public String name;

        public int code;

        public double latitude;

        public double longitude;

        public String line_name;

        public String area_name;
    }

}
