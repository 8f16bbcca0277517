package br.com.teldabex.app;

public final class R {
    private R() { }

    public static final class drawable {
        public static int splash = 2131165442;
        public static int ic_tracking = 2131165366;
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_bg = 2131165355;
        public static int ic_launcher_foreground = 2131165356;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_round = 2131558403;
        public static int ic_launcher_foreground = 2131558402;

        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int title_activity_main = 2131689674;
        public static int package_name = 2131689661;
        public static int custom_url_scheme = 2131689540;
        public static int teldabex_track_notification_channel_name = 2131689549;
        public static int capacitor_background_geolocation_notification_channel_name = 2131689514;
        public static int capacitor_background_geolocation_notification_color = 2131689515;
        public static int capacitor_background_geolocation_notification_icon = 2131689516;

        private string() { }
    }

    public static final class xml {
        public static int file_paths = 2131886081;
        public static int config = 2131886080;

        private xml() { }
    }

    public static final class layout {
        public static int activity_main = 2131427358;

        private layout() { }
    }

    public static final class color {
        public static int ic_launcher_background = 2131034225;

        private color() { }
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int AppTheme_NoActionBar = 2131755020;
        public static int AppTheme_NoActionBarLaunch = 2131755021;

        private style() { }
    }
}
