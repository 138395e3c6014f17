package ir.cynovia.spike;

public final class R {
    private R() {}

    public static final class color {
        public static int kit_border = 0x7f050040;
        public static int kit_btn_text = 0x7f050041;
        public static int kit_ghost_bg = 0x7f050042;
        public static int kit_ghost_border = 0x7f050043;
        public static int kit_head = 0x7f050044;
        public static int kit_muted = 0x7f050045;
        public static int kit_purple = 0x7f050046;
        public static int kit_scrim = 0x7f050047;
        public static int kit_sheet = 0x7f050048;

        private color() {}
    }

    public static final class drawable {
        public static int bg_kit_btn_ghost = 0x7f07004f;
        public static int bg_kit_btn_ok = 0x7f070050;
        public static int bg_kit_sheet = 0x7f070051;
        public static int ic_stat_location = 0x7f070075;
        public static int ic_stat_notification = 0x7f070076;

        private drawable() {}
    }

    public static final class font {
        public static int vazirmatn_regular = 0x7f080000;

        private font() {}
    }

    public static final class id {
        public static int kitCard = 0x7f090065;
        public static int kitMessage = 0x7f090066;
        public static int kitNotes = 0x7f090067;
        public static int kitPrimary = 0x7f090068;
        public static int kitPrompt = 0x7f090069;
        public static int kitSecondary = 0x7f09006a;
        public static int kitTitle = 0x7f09006b;
        public static int webView = 0x7f0900c0;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int view_kit_prompt = 0x7f0c002a;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_monochrome = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class raw {
        public static int push_sound = 0x7f0e0001;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int background_location_needed = 0x7f0f001d;
        public static int city_down_title = 0x7f0f0025;
        public static int city_unavailable = 0x7f0f0026;
        public static int force_update_download = 0x7f0f003a;
        public static int force_update_message = 0x7f0f003b;
        public static int force_update_title = 0x7f0f003c;
        public static int gcm_defaultSenderId = 0x7f0f003d;
        public static int google_api_key = 0x7f0f003e;
        public static int google_app_id = 0x7f0f003f;
        public static int google_crash_reporting_api_key = 0x7f0f0040;
        public static int google_storage_bucket = 0x7f0f0041;
        public static int holder_notification_channel = 0x7f0f0042;
        public static int holder_notification_text = 0x7f0f0043;
        public static int holder_notification_title = 0x7f0f0044;
        public static int landing_down_title = 0x7f0f0045;
        public static int landing_unavailable = 0x7f0f0046;
        public static int location_permission_denied = 0x7f0f0047;
        public static int no_google_play_notice = 0x7f0f0048;
        public static int no_google_play_ok = 0x7f0f0049;
        public static int oem_autostart_needed = 0x7f0f004a;
        public static int project_id = 0x7f0f004b;
        public static int push_notification_channel = 0x7f0f004c;
        public static int readiness_always_action = 0x7f0f004d;
        public static int readiness_always_detail = 0x7f0f004e;
        public static int readiness_always_title = 0x7f0f004f;
        public static int readiness_autostart_action = 0x7f0f0050;
        public static int readiness_autostart_detail = 0x7f0f0051;
        public static int readiness_autostart_title = 0x7f0f0052;
        public static int readiness_battery_action = 0x7f0f0053;
        public static int readiness_battery_detail = 0x7f0f0054;
        public static int readiness_battery_title = 0x7f0f0055;
        public static int readiness_later = 0x7f0f0056;
        public static int readiness_location_action = 0x7f0f0057;
        public static int readiness_location_detail = 0x7f0f0058;
        public static int readiness_location_precise_action = 0x7f0f0059;
        public static int readiness_location_precise_detail = 0x7f0f005a;
        public static int readiness_location_title = 0x7f0f005b;
        public static int readiness_notification_action = 0x7f0f005c;
        public static int readiness_notification_detail = 0x7f0f005d;
        public static int readiness_notification_title = 0x7f0f005e;
        public static int readiness_precise_action = 0x7f0f005f;
        public static int readiness_precise_detail = 0x7f0f0060;
        public static int readiness_title = 0x7f0f0061;
        public static int retry = 0x7f0f0062;
        public static int samsung_sleep_action = 0x7f0f0063;
        public static int samsung_sleep_message = 0x7f0f0064;
        public static int samsung_sleep_title = 0x7f0f0065;
        public static int soft_update_message = 0x7f0f0067;
        public static int soft_update_title = 0x7f0f0068;
        public static int switch_city = 0x7f0f006a;

        private string() {}
    }

    public static final class style {
        public static int Theme_CynoViaSpike = 0x7f10010a;

        private style() {}
    }
}
