package com.braledor;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130903051;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131034199;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131492865;
    }

    public static final class style {
        private style() {}
        public static int Theme_BraleDor = 2131558447;
    }
}
