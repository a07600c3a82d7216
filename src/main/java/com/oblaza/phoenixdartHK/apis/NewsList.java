/*
 * Holds a list of _News entries, each an int news_id with an icon URL, title, subtitle and link,
 * plus a _Request.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class NewsList {
    public List<_News> news_list;

    public _Request request;

    public final class _News {
        public int news_id;
        public String icon_url;
        public String title;
        public String subtitle;
        public String link;
    }
}
