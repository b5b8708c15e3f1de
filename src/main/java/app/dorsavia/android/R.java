package app.dorsavia.android;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int dorsavia_logo = 0x7F050006;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7F090000;
        public static final int ic_launcher_foreground = 0x7F090001;
        public static final int ic_launcher_round = 0x7F090002;

        private mipmap() {
        }
    }

    public static final class color {
        public static final int ic_launcher_background = 0x7F030004;

        private color() {
        }
    }

    public static final class style {
        public static final int Theme_Dorsavia = 0x7F0B000A;

        private style() {
        }
    }
}
