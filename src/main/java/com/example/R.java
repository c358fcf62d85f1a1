package com.example;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 2130903042;
        public static int purple_200 = 2130903067;
        public static int purple_500 = 2130903068;
        public static int purple_700 = 2130903069;
        public static int teal_200 = 2130903071;
        public static int teal_700 = 2130903072;
        public static int white = 2130903075;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_drama_masks = 2131034221;
        public static int ic_launcher_background = 2131034222;
        public static int ic_launcher_drama = 2131034223;
        public static int ic_launcher_foreground = 2131034224;
        public static int logo_dramape = 2131034225;
        public static int logo_dramape_sq = 2131034226;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131558401;
        public static int nav_buscar = 2131558543;
        public static int nav_dramavibe = 2131558544;
        public static int nav_inicio = 2131558545;
        public static int nav_mi_lista = 2131558546;
        public static int nav_shorts = 2131558547;
    }
    public static final class style {
        private style() {}
        public static int Theme_MyApplication = 2131623983;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int file_paths = 2131755010;
    }
}
