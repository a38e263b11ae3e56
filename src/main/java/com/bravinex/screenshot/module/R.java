package com.bravinex.screenshot.module;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int show_cut_screen_img = 2131165521;
        private id() {
        }
    }

    public static final class layout {
        public static final int show_cut_screen_layout = 2131296353;
        private layout() {
        }
    }

    public static final class mipmap {
        public static final int huiger = 2131427337;
        public static final int ic_launcher = 2131427338;
        public static final int timg = 2131427343;
        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131558439;
        private string() {
        }
    }
}
