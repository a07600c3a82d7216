/*
 * Holds a list of Menu entries, each an id, an enable flag and a link, plus a NotificationsCount
 * value.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class HomeStat {
    public List<Menu> menu;
    public NotificationsCount notification;

    public final class Menu {
        public String id;
        public boolean enable;
        public String link;
    }
}
