package ru.cydalor.mobile;

public final class R {
    private R() {}
    public static final class id {
        public static int vpn_notification_action = 0x7f030000;
        public static int vpn_notification_state = 0x7f030001;
        private id() {}
    }
    public static final class layout {
        public static int vpn_notification = 0x7f040000;
        private layout() {}
    }
    public static final class drawable {
        public static int ic_hbr = 0x7f020001;
        public static int ic_hbr_themed = 0x7f020002;
        public static int ic_power = 0x7f020003;
        public static int power_button = 0x7f020004;
        public static int hbr_launcher_art = 0x7f020000;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;
        private mipmap() {}
    }
    public static final class color {
        public static int launcher_background = 0x7f010000;
        private color() {}
    }
    public static final class string {
        public static int app_name = 0x7f060000;
        public static int split_app_label = 0x7f060005;
        public static int title = 0x7f060006;
        public static int development_scope = 0x7f060001;
        public static int payment_applied = 0x7f060004;
        public static int vpn_permission_canceled = 0x7f060007;
        public static int migration_title = 0x7f060003;
        public static int migration_resume_help = 0x7f060002;
        private string() {}
    }
    public static final class style {
        public static int HbrTheme = 0x7f070000;
        private style() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 0x7f080000;
        private xml() {}
    }
}
