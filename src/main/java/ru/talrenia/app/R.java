package ru.talrenia.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034221;
        public static int splash_screen_background = 2131035063;
        public static int widget_moment_bg = 2131035072;
        public static int widget_moment_button_primary = 2131035073;
        public static int widget_moment_button_secondary = 2131035074;
        public static int widget_moment_button_text = 2131035075;
        public static int widget_moment_hint = 2131035076;
        public static int widget_moment_preview_bg = 2131035077;
        public static int widget_moment_text = 2131035078;
        public static int widget_moment_text_muted = 2131035079;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165353;
        public static int ic_lucide_camera_dark = 2131165354;
        public static int ic_lucide_log_in_white = 2131165355;
        public static int ic_lucide_pen_line_white = 2131165356;
        public static int ic_lucide_x_dark = 2131165357;
        public static int moment_entry_card_bg = 2131165391;
        public static int moment_entry_close_bg = 2131165392;
        public static int moment_entry_input_bg = 2131165393;
        public static int splash = 2131165449;
        public static int splash_icon = 2131165450;
        public static int splash_launch = 2131165451;
        public static int splash_logo = 2131165452;
        public static int widget_moment_bg = 2131165456;
        public static int widget_moment_button_primary = 2131165457;
        public static int widget_moment_button_secondary = 2131165458;
        public static int widget_moment_preview_bg = 2131165459;
    }

    public static final class id {
        private id() {}

        public static int moment_entry_actions_row = 2131231012;
        public static int moment_entry_add_photo = 2131231013;
        public static int moment_entry_add_photo_icon = 2131231014;
        public static int moment_entry_add_photo_label = 2131231015;
        public static int moment_entry_cancel = 2131231016;
        public static int moment_entry_close = 2131231017;
        public static int moment_entry_done_row = 2131231018;
        public static int moment_entry_photos_scroll = 2131231019;
        public static int moment_entry_photos_strip = 2131231020;
        public static int moment_entry_progress = 2131231021;
        public static int moment_entry_progress_row = 2131231022;
        public static int moment_entry_save = 2131231023;
        public static int moment_entry_scroll = 2131231024;
        public static int moment_entry_status = 2131231025;
        public static int moment_entry_text = 2131231026;
        public static int moment_entry_thumb_image = 2131231027;
        public static int moment_entry_thumb_remove = 2131231028;
        public static int moment_entry_title = 2131231029;
        public static int widget_moment_btn_photo = 2131231285;
        public static int widget_moment_btn_write = 2131231286;
        public static int widget_moment_login_cta = 2131231287;
        public static int widget_moment_root = 2131231288;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427358;
        public static int moment_entry_activity = 2131427400;
        public static int moment_entry_photo_thumb = 2131427401;
        public static int widget_moment_1x2 = 2131427447;
        public static int widget_moment_logged_out = 2131427448;
        public static int widget_moment_wide = 2131427449;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755072;
        public static int default_web_client_id = 2131755073;
        public static int gcm_defaultSenderId = 2131755080;
        public static int google_api_key = 2131755081;
        public static int google_app_id = 2131755082;
        public static int google_crash_reporting_api_key = 2131755083;
        public static int google_storage_bucket = 2131755084;
        public static int moment_entry_add_photo = 2131755127;
        public static int moment_entry_add_photo_counter = 2131755128;
        public static int moment_entry_cancel = 2131755129;
        public static int moment_entry_close = 2131755130;
        public static int moment_entry_empty = 2131755131;
        public static int moment_entry_error_auth = 2131755132;
        public static int moment_entry_error_generic = 2131755133;
        public static int moment_entry_error_network = 2131755134;
        public static int moment_entry_photo_limit = 2131755135;
        public static int moment_entry_photo_quota_done = 2131755136;
        public static int moment_entry_photo_quota_done_detailed = 2131755137;
        public static int moment_entry_remove_photo = 2131755138;
        public static int moment_entry_save = 2131755139;
        public static int moment_entry_saved = 2131755140;
        public static int moment_entry_saving = 2131755141;
        public static int moment_entry_slow = 2131755142;
        public static int moment_entry_slow_photos = 2131755143;
        public static int moment_entry_text_hint = 2131755144;
        public static int package_name = 2131755214;
        public static int project_id = 2131755220;
        public static int title_activity_main = 2131755228;
        public static int widget_moment_action_photo_short = 2131755229;
        public static int widget_moment_action_write = 2131755230;
        public static int widget_moment_camera_error = 2131755231;
        public static int widget_moment_camera_unavailable = 2131755232;
        public static int widget_moment_label = 2131755233;
        public static int widget_moment_login_cta = 2131755234;
        public static int widget_moment_requires_login = 2131755235;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;
        public static int Theme_Moment_Entry = 2131821250;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131951616;
        public static int file_paths = 2131951617;
        public static int moment_widget_info = 2131951623;
        public static int network_security_config = 2131951624;
    }
}
