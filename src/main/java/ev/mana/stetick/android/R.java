package ev.mana.stetick.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f04002c;
        public static int stetick_bg = 0x7f04002f;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f060026;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d0001;
        public static int widget_today_description = 0x7f0d005a;
    }

    public static final class style {
        private style() {}

        public static int Theme_Stetick = 0x7f0e002a;
    }

    public static final class xml {
        private xml() {}

        public static int today_widget_info = 0x7f100000;
    }
}
