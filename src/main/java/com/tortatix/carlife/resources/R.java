package com.tortatix.carlife.resources;

public final class R {
    private R() {
    }

    public static final class drawable {

        public static final int ic_stat_cl = 0x7f0700d3;

        private drawable() {
        }
    }
}
