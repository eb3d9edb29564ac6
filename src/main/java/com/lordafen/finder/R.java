package com.lordafen.finder;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }

    public static final class color {
        private color() {}
        public static int icon_background = 2131034165;
    }

    public static final class drawable {
        private drawable() {}
        public static int irl_streampilot_icon = 2131165277;
        public static int irl_streampilot_logo = 2131165278;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }

    public static final class style {
        private style() {}
        public static int Theme_LordaFen = 2131624202;
    }
}
