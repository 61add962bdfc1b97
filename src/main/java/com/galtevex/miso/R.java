package com.galtevex.miso;

/**
 * R class for Miso's resources.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int miso_wallpaper_background = 0x7f080081;
        public static int ic_miso = 0x7f08007e;
        public static int ic_miso_launcher = 0x7f08007f;
        public static int ic_miso_status = 0x7f080080;
    }

    public static final class string {
        private string() {}

        public static int wallpaper_description = 0x7f0d009d;
    }

    public static final class xml {
        private xml() {}

        public static int miso_wallpaper = 0x7f100000;
    }
}
