package ua.in.zvonilka.service;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int icon_connected=0x7f020002;
        public static final int icon_wait=0x7f020003;
        public static final int telefum=0x7f020004;
    }
    public static final class id {
        public static final int btnActService=0x7f060003;
        public static final int btnBTConnect=0x7f060001;
        public static final int btnExit=0x7f060005;
        public static final int chbAutoStart=0x7f060006;
        public static final int imageView1=0x7f060004;
        public static final int tvConnTitle=0x7f060000;
        public static final int tvServiceTitle=0x7f060002;
    }
    public static final class layout {
        public static final int activity_load=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040001;
        public static final int menu_settings=0x7f040002;
        public static final int title_activity_load=0x7f040003;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
}
