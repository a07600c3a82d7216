/*
 * Public-field shape of a reverse-geocoding reply: a status string and a list of results, each
 * with a formatted address, type tags and its address components.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class _ReverseGeocode {
    public List<_Results> results;
    public String status;

    public final class _AddressComponents {
        public String long_name;
        public String short_name;
        public List<String> types;
    }

    public final class _Results {
        public List<_AddressComponents> address_components;
        public String formatted_address;
        public List<String> types;
    }
}
