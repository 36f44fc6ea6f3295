package com.quaroren.ffmonitor;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ff_monitor_icon_foreground = 0x7f040013;
        public static int ff_monitor_icon_master     = 0x7f040014;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ff_monitor_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Theme_FFMonitor = 0x7f0a000a;
    }
}
