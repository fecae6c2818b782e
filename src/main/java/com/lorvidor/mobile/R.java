package com.lorvidor.mobile;

public final class R {
    private R() {}

    public static final class drawable {

        public static int ic_launcher_foreground = 2130837510;
        public static int ic_launcher_foreground1 = 2130837511;
        public static int ic_launcher_foreground_backup = 2130837512;

        public static int bg_home = 2130837504;
        public static int bg_home2 = 2130837505;
        public static int ic_calendar = 2130837506;
        public static int ic_check = 2130837507;
        public static int ic_database = 2130837508;
        public static int ic_home = 2130837509;
        public static int ic_login = 2130837513;
        public static int ic_logout = 2130837514;
        public static int ic_map = 2130837515;
        public static int ic_refresh = 2130837516;
        public static int ic_search = 2130837517;
        public static int ic_settings = 2130837518;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;
        public static int ic_launcher_round = 2130903041;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2130968576;

        private string() {}
    }

    public static final class color {
        public static int mv_navy = 2130771970;
        public static int mv_navy_2 = 2130771971;
        public static int mv_cyan = 2130771968;
        public static int mv_panel = 2130771972;
        public static int mv_text = 2130771973;
        public static int mv_muted = 2130771969;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 2131034112;

        private style() {}
    }
}
