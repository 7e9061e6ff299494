package com.meldetor.wavepatch;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_wavepatch = 0x7f07005d;

        private drawable() {
        }
    }

    public static final class color {
        public static int wp_accent = 0x7f050059;
        public static int wp_accent_warm = 0x7f05005a;
        public static int wp_bg = 0x7f05005b;
        public static int wp_ink = 0x7f05005c;
        public static int wp_surface = 0x7f05005d;

        private color() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class id {
        public static int editor_webview = 0x7f080051;
        public static int rootContainer = 0x7f080077;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_WavePatch = 0x7f0d010a;

        private style() {
        }
    }
}
