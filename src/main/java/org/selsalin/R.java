package org.selsalin;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7F090000;
        public static int background = 0x7F090001;
        public static int hero_background = 0x7F090002;
        public static int hero_secondary = 0x7F090003;
        public static int hero_text = 0x7F090004;
        public static int icon_background = 0x7F090005;
        public static int surface = 0x7F090006;
        public static int text_primary = 0x7F090007;
        public static int text_secondary = 0x7F090008;

        private color() {}
    }

    public static final class drawable {
        public static int card_background = 0x7F020000;
        public static int hero_background = 0x7F020001;
        public static int ic_sun = 0x7F020002;

        private drawable() {}
    }

    public static final class id {
        public static int accessibility_permission = 0x7F030000;
        public static int accessibility_step = 0x7F030001;
        public static int app_info = 0x7F030002;
        public static int content = 0x7F030003;
        public static int restore = 0x7F030004;
        public static int restricted_settings_detail = 0x7F030005;
        public static int restricted_settings_step = 0x7F030006;
        public static int restricted_settings_title = 0x7F030007;
        public static int scroll = 0x7F030008;
        public static int settings_permission = 0x7F030009;
        public static int settings_step = 0x7F03000A;
        public static int status = 0x7F03000B;
        public static int status_detail = 0x7F03000C;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7F040000;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F050000;

        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_enable = 0x7F060000;
        public static int accessibility_manage = 0x7F060001;
        public static int accessibility_step_done = 0x7F060002;
        public static int accessibility_step_pending = 0x7F060003;
        public static int app_name = 0x7F060004;
        public static int behavior_notes = 0x7F060005;
        public static int footer = 0x7F060006;
        public static int gesture_detail = 0x7F060007;
        public static int gesture_title = 0x7F060008;
        public static int good_to_know = 0x7F060009;
        public static int intro = 0x7F06000A;
        public static int open_app_info = 0x7F06000B;
        public static int privacy_detail = 0x7F06000C;
        public static int privacy_title = 0x7F06000D;
        public static int restore = 0x7F06000E;
        public static int restore_failed = 0x7F06000F;
        public static int restored = 0x7F060010;
        public static int restricted_settings_available = 0x7F060011;
        public static int restricted_settings_detail = 0x7F060012;
        public static int restricted_settings_not_needed = 0x7F060013;
        public static int restricted_settings_title = 0x7F060014;
        public static int service_name = 0x7F060015;
        public static int settings_allow = 0x7F060016;
        public static int settings_allowed = 0x7F060017;
        public static int settings_step_done = 0x7F060018;
        public static int settings_step_pending = 0x7F060019;
        public static int shortcut_description = 0x7F06001A;
        public static int status_ready = 0x7F06001B;
        public static int status_ready_detail = 0x7F06001C;
        public static int status_setup = 0x7F06001D;
        public static int status_setup_detail = 0x7F06001E;
        public static int status_sunlight = 0x7F06001F;
        public static int status_sunlight_detail = 0x7F060020;
        public static int tagline = 0x7F060021;

        private string() {}
    }

    public static final class style {
        public static int ActionButton = 0x7F070000;
        public static int AppTheme = 0x7F070001;
        public static int BodyText = 0x7F070002;
        public static int SectionTitle = 0x7F070003;
        public static int SetupStep = 0x7F070004;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7F080000;
        public static int volume_shortcut_service = 0x7F080001;

        private xml() {}
    }
}
