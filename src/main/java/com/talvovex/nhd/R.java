package com.talvovex.nhd;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_vector = 0x7f070057;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }
}
