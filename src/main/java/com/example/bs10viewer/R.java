package com.example.bs10viewer;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int black = 0x7f060021;
        public static int purple_200 = 0x7f060300;
        public static int purple_500 = 0x7f060301;
        public static int purple_700 = 0x7f060302;
        public static int teal_200 = 0x7f06030f;
        public static int teal_700 = 0x7f060310;
        public static int white = 0x7f060313;

    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 0x7f0800e2;
        public static int ic_launcher_foreground = 0x7f0800e3;

    }

    public static final class id {

        private id() {
        }

        public static int btnLiveStart = 0x7f0a0063;
        public static int btnLiveStop = 0x7f0a0064;
        public static int btnSession = 0x7f0a0065;
        public static int logText = 0x7f0a012d;
        public static int playerView = 0x7f0a019f;
        public static int statusText = 0x7f0a01ea;

    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 0x7f0d001c;

    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;

    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f11001c;

    }

    public static final class style {

        private style() {
        }

        public static int Theme_BS10Viewer = 0x7f120246;

    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int network_security_config = 0x7f140002;

    }

}
