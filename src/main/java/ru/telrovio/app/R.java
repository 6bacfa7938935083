package ru.telrovio.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int webview = 0x7f0800be;
        public static int btnPrint = 0x7f080045;
        public static int btnBack = 0x7f080044;
        public static int tvTitle = 0x7f0800b4;
        public static int progress = 0x7f080079;
        public static int printWebView = 0x7f080078;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_print_preview = 0x7f0b001d;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
        public static int project_id = 0x7f0e003c;
        public static int gcm_defaultSenderId = 0x7f0e0037;
        public static int google_app_id = 0x7f0e0039;
        public static int google_api_key = 0x7f0e0038;
        public static int google_crash_reporting_api_key = 0x7f0e003a;
        public static int google_storage_bucket = 0x7f0e003b;
    }

    public static final class color {
        private color() {}
        public static int white = 0x7f050066;
        public static int brand = 0x7f050021;
        public static int brand_dark = 0x7f050022;
    }

    public static final class style {
        private style() {}
        public static int Theme_TelroVio = 0x7f10010a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f110000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_print = 0x7f070075;
        public static int ic_arrow_back = 0x7f07006c;
        public static int ic_launcher_background = 0x7f070073;
        public static int ic_notification = 0x7f070074;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
    }
}
