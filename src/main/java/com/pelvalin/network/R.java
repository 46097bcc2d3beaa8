package com.pelvalin.network;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int buttonSize = 0x7f04005e;
        public static final int circleCrop = 0x7f040084;
        public static final int colorScheme = 0x7f04009c;
        public static final int imageAspectRatio = 0x7f040120;
        public static final int imageAspectRatioAdjust = 0x7f040121;
        public static final int scopeUris = 0x7f0401ce;
    }

    public static final class color {
        private color() {}

        public static final int common_google_signin_btn_text_dark = 0x7f060038;
        public static final int common_google_signin_btn_text_dark_default = 0x7f060039;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f06003a;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f06003b;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f06003c;
        public static final int common_google_signin_btn_text_light = 0x7f06003d;
        public static final int common_google_signin_btn_text_light_default = 0x7f06003e;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f06003f;
        public static final int common_google_signin_btn_text_light_focused = 0x7f060040;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f060041;
        public static final int common_google_signin_btn_tint = 0x7f060042;
    }

    public static final class drawable {
        private drawable() {}

        public static final int common_full_open_on_phone = 0x7f080076;
        public static final int common_google_signin_btn_icon_dark = 0x7f080077;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f080078;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f080079;
        public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f08007a;
        public static final int common_google_signin_btn_icon_disabled = 0x7f08007b;
        public static final int common_google_signin_btn_icon_light = 0x7f08007c;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f08007d;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f08007e;
        public static final int common_google_signin_btn_icon_light_normal_background = 0x7f08007f;
        public static final int common_google_signin_btn_text_dark = 0x7f080080;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f080081;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f080082;
        public static final int common_google_signin_btn_text_dark_normal_background = 0x7f080083;
        public static final int common_google_signin_btn_text_disabled = 0x7f080084;
        public static final int common_google_signin_btn_text_light = 0x7f080085;
        public static final int common_google_signin_btn_text_light_focused = 0x7f080086;
        public static final int common_google_signin_btn_text_light_normal = 0x7f080087;
        public static final int common_google_signin_btn_text_light_normal_background = 0x7f080088;
        public static final int googleg_disabled_color_18 = 0x7f080090;
        public static final int googleg_standard_color_18 = 0x7f080091;
    }

    public static final class id {
        private id() {}

        public static final int adjust_height = 0x7f09004b;
        public static final int adjust_width = 0x7f09004c;
        public static final int auto = 0x7f090054;
        public static final int dark = 0x7f0900ce;
        public static final int icon_only = 0x7f090141;
        public static final int light = 0x7f090153;
        public static final int none = 0x7f090178;
        public static final int standard = 0x7f0901ee;
        public static final int wide = 0x7f090238;
    }

    public static final class integer {
        private integer() {}

        public static final int google_play_services_version = 0x7f0a000e;
    }

    public static final class string {
        private string() {}

        public static final int common_google_play_services_enable_button = 0x7f0f0033;
        public static final int common_google_play_services_enable_text = 0x7f0f0034;
        public static final int common_google_play_services_enable_title = 0x7f0f0035;
        public static final int common_google_play_services_install_button = 0x7f0f0036;
        public static final int common_google_play_services_install_text = 0x7f0f0037;
        public static final int common_google_play_services_install_title = 0x7f0f0038;
        public static final int common_google_play_services_notification_channel_name = 0x7f0f0039;
        public static final int common_google_play_services_notification_ticker = 0x7f0f003a;
        public static final int common_google_play_services_unknown_issue = 0x7f0f003b;
        public static final int common_google_play_services_unsupported_text = 0x7f0f003c;
        public static final int common_google_play_services_update_button = 0x7f0f003d;
        public static final int common_google_play_services_update_text = 0x7f0f003e;
        public static final int common_google_play_services_update_title = 0x7f0f003f;
        public static final int common_google_play_services_updating_text = 0x7f0f0040;
        public static final int common_google_play_services_wear_update_text = 0x7f0f0041;
        public static final int common_open_on_phone = 0x7f0f0042;
        public static final int common_signin_button_text = 0x7f0f0043;
        public static final int common_signin_button_text_long = 0x7f0f0044;
        public static final int mtm_accept_cert = 0x7f0f016d;
        public static final int mtm_accept_servername = 0x7f0f016e;
        public static final int mtm_cert_details = 0x7f0f016f;
        public static final int mtm_cert_expired = 0x7f0f0170;
        public static final int mtm_connect_anyway = 0x7f0f0171;
        public static final int mtm_decision_abort = 0x7f0f0172;
        public static final int mtm_decision_always = 0x7f0f0173;
        public static final int mtm_decision_once = 0x7f0f0174;
        public static final int mtm_hostname_mismatch = 0x7f0f0175;
        public static final int mtm_notification = 0x7f0f0176;
        public static final int mtm_trust_anchor = 0x7f0f0177;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] LoadingImageView = {
            0x7f040084, 0x7f040120, 0x7f040121
        };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = {
            0x7f04005e, 0x7f04009c, 0x7f0401ce
        };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
