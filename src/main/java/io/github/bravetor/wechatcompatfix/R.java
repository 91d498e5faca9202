package io.github.bravetor.wechatcompatfix;

public final class R {
    private R() { }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f020000;
        public static int module_description = 0x7f020001;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_module = 0x7f010000;
    }
}
