/*
 * Lists stations with latitude and longitude as doubles, which stay 0.0 when unset; code here is a
 * String, unlike in the search result.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class SubwayStationsList {

    public SubwayStationsList() {}

    public _Request request;

    public List<_Station> station_list;

    public final class _Station {

        public String name;

        public String code;

        public double latitude;

        public double longitude;

        public String line_name;
    }

}
