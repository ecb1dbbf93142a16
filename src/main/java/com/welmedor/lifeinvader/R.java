package com.welmedor.lifeinvader;

/** Auto-generated R class - stub for Android SDK compilation */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int webView = 2131231191;
        public static int progressBar = 2131231052;
        public static int errorContainer = 2131230886;
        public static int btnRetry = 2131230815;
        public static int btnSettings = 2131230816;
        public static int btnCloseSettings = 2131230809;
        public static int switchFollows = 2131231123;
        public static int switchProfileVisits = 2131231128;
        public static int switchMessages = 2131231126;
        public static int switchInteractions = 2131231125;
        public static int switchSound = 2131231129;
        public static int tvDiagLog = 2131231178;
        public static int btnTestNotification = 2131230817;
        public static int btnOpenBatterySettings = 2131230812;
        public static int tvBatteryFeedback = 2131231176;
        public static int layoutBatteryWarning = 2131230936;
        public static int tvBatteryWarningText = 2131231177;
        public static int btnOpenBatterySettingsDialog = 2131230813;
        public static int layoutBatteryGatekeeper = 2131230935;
        public static int rootLayout = 2131231064;
        public static int layoutPermissionWarning = 2131230937;
        public static int btnOpenSysSettings = 2131230814;
        public static int btnOpenAppInfoDetails = 2131230810;
        public static int btnOpenAutoStart = 2131230811;
        public static int btnCheckAndStart = 2131230808;
        public static int swipeRefreshLayout = 2131231122;
        public static int switchForegroundService = 2131231124;
        public static int switchNotifTab = 2131231127;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
    }

    public static final class string {
        private string() {}
        public static int action_retry = 2131689499;
        public static int app_name = 2131689501;
        public static int channel_description = 2131689516;
        public static int channel_name = 2131689517;
        public static int error_check_network = 2131689523;
        public static int exit_confirm = 2131689526;
        public static int error_no_connection = 2131689525;
        public static int notification_permission_desc = 2131689633;
        public static int notification_permission_title = 2131689634;
        public static int permission_allow = 2131689640;
        public static int permission_cancel = 2131689641;
    }

    public static final class style {
        private style() {}
        public static int Theme_LifeInvader = 2131755559;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165331;
        public static int ic_notification = 2131165340;
        public static int bg_bottom_sheet = 2131165305;
        public static int bg_drag_handle = 2131165306;
        public static int ic_settings = 2131165342;
        public static int bg_settings_fab = 2131165307;
        public static int progress_drawable = 2131165415;
        public static int ic_no_internet = 2131165339;
    }

    public static final class color {
        private color() {}
        public static int colorPrimary = 2131034162;
        public static int colorPrimaryDark = 2131034163;
        public static int colorAccent = 2131034161;
        public static int white = 2131034893;
        public static int black = 2131034146;
        public static int backgroundColor = 2131034141;
        public static int surfaceColor = 2131034880;
        public static int textColorPrimary = 2131034889;
        public static int statusBarColor = 2131034879;
        public static int textColorSecondary = 2131034890;
        public static int switch_track_selector = 2131034888;
        public static int switch_thumb_selector = 2131034887;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int dialog_notification_settings = 2131427373;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;
    }
}
