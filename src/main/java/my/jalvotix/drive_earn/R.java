package my.jalvotix.drive_earn;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131099719;

        private color() {
        }
    }


    public static final class drawable {
        public static int ic_launcher_foreground = 2131230837;
        public static int ic_notification = 2131230838;
        public static int launch_background = 2131230839;

        private drawable() {
        }
    }


    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }


    public static final class style {
        public static int LaunchTheme = 2131689635;
        public static int NormalTheme = 2131689636;

        private style() {
        }
    }


    public static final class xml {
        public static int shared_files = 2131820547;

        private xml() {
        }
    }

    private R() {
    }
}
