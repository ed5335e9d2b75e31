package game.syronor.kemcoad;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int alphaback = 2131230802;
        public static int bg_progress = 2131230806;
        public static int circle_progress = 2131230815;
        public static int close_ad_tab = 2131230816;
        public static int label_bg = 2131230845;
        public static int rv = 2131230871;
        public static int text_oval_bg = 2131230874;
    }

    public static final class id {
        private id() {
        }

        public static int adframe = 2131296318;
        public static int closebtn = 2131296338;
        public static int counttext = 2131296343;
        public static int kemcoad = 2131296382;
        public static int kemcoad_back = 2131296383;
        public static int progresscount = 2131296409;
        public static int rectangle = 2131296411;
        public static int rectangle_frame = 2131296412;
    }

    public static final class layout {
        private layout() {
        }

        public static int kemcoad = 2131492908;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689505;
        public static int kemcoad_version = 2131689662;
    }
}
