package com.telmevo.pnsoverlay;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int icon_bg = 2130771968;
    }

    public static final class drawable {
        private drawable() {}

        public static int bubble_badge = 2130837504;
        public static int ic_tube = 2130837505;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130903040;
        public static int ic_launcher_foreground = 2130903041;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130968576;
    }
}
