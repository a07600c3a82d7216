/*
 * Holds a list of _Block entries and a _Request value; each block carries member or group identity
 * fields, an int channel_id and a nested _Channel object.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class BlocksList {
    public List<_Block> block_list;

    public _Request request;

    public final class _Block {
        public String image_url;
        public String thumbnail_url;
        public String medium_thumbnail_url;
        public int group_id;
        public int member_id;
        public int member_count;
        public String member_names;
        public String account_id;
        public String status;
        public String name;
        public String gender;
        public String birthday;
        public int channel_id;

        /**
         * Declared inside _Block as a non-static inner class, so Java code needs a _Block instance
         * to create one; its channel_id is a second copy alongside _Block.channel_id.
         */
        public final class _Channel {
            public String type;
            public int member_count;
            public String member_names;
            public long updated_at;
            public int channel_id;
            public int parent_id;
        }

        public _Channel channel;
    }
}
