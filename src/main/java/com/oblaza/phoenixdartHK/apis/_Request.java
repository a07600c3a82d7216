/*
 * Public-field record holding a message and a request made of a url and a Params object with
 * session key, client version, device type, group id, name and the captures and splat lists.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class _Request {
    public String message;
    public Request request;

    public final class Params {
        public List<String> captures;
        public String client_version;
        public String device_type;
        public String group_id;
        public String name;
        public String session_key;
        public List<Object> splat;
    }

    public final class Request {
        public Params params;
        public String url;
    }
}
