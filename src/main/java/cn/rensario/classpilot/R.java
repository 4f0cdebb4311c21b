package cn.rensario.classpilot;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int cp_accent = 2131034159;
        public static int cp_accent_soft = 2131034160;
        public static int cp_accent_text = 2131034161;
        public static int cp_bg = 2131034162;
        public static int cp_blue = 2131034163;
        public static int cp_blue_dark = 2131034164;
        public static int cp_cyan = 2131034165;
        public static int cp_danger = 2131034166;
        public static int cp_divider = 2131034167;
        public static int cp_hero_end = 2131034168;
        public static int cp_hero_start = 2131034169;
        public static int cp_on_accent = 2131034170;
        public static int cp_shadow = 2131034171;
        public static int cp_success = 2131034172;
        public static int cp_surface = 2131034173;
        public static int cp_surface_alt = 2131034174;
        public static int cp_text_muted = 2131034175;
        public static int cp_text_primary = 2131034176;
        public static int cp_text_secondary = 2131034177;
        public static int cp_warn = 2131034178;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher = 2131165328;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131623964;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_ClassPilot = 2131690017;
    }
}
