/*
 * Holds channels twice, split into group and friend lists inside _ChannelsList and together in the
 * all list, plus an int count for each split.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class ChannelsList {
    public _ChannelsList channel_list;
    public List<_Channel> all;
    public int count_group;
    public int count_friend;

    public _Request request;

    public final class _ChannelsList {
        public List<_Channel> group;
        public List<_Channel> friend;
    }
}
