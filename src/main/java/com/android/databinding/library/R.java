package com.android.databinding.library;

public final class R {
    private R() {}

    public static final class styleable {
        public static final int[] FontFamily = {
                0x7f0400fa, 0x7f0400fb, 0x7f0400fc, 0x7f0400fd,
                0x7f0400fe, 0x7f0400ff
        };
        /**
         * @attr name android:font
         */
        public static final int FontFamilyFont_android_font = 0;
        /**
         * @attr name android:fontStyle
         */
        public static final int FontFamilyFont_android_fontStyle = 2;
        /**
         * @attr name android:fontVariationSettings
         */
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        /**
         * @attr name android:fontWeight
         */
        public static final int FontFamilyFont_android_fontWeight = 1;
        /**
         * @attr name android:ttcIndex
         */
        public static final int FontFamilyFont_android_ttcIndex = 3;
        /**
         * @attr name com.pelvalin.integratech:font
         */
        public static final int FontFamilyFont_font = 5;
        /**
         * @attr name com.pelvalin.integratech:fontStyle
         */
        public static final int FontFamilyFont_fontStyle = 6;
        /**
         * @attr name com.pelvalin.integratech:fontVariationSettings
         */
        public static final int FontFamilyFont_fontVariationSettings = 7;
        /**
         * @attr name com.pelvalin.integratech:fontWeight
         */
        public static final int FontFamilyFont_fontWeight = 8;
        /**
         * @attr name com.pelvalin.integratech:ttcIndex
         */
        public static final int FontFamilyFont_ttcIndex = 9;
        /**
         * @attr name com.pelvalin.integratech:fontProviderAuthority
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        /**
         * @attr name com.pelvalin.integratech:fontProviderCerts
         */
        public static final int FontFamily_fontProviderCerts = 1;
        /**
         * @attr name com.pelvalin.integratech:fontProviderFetchStrategy
         */
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        /**
         * @attr name com.pelvalin.integratech:fontProviderFetchTimeout
         */
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        /**
         * @attr name com.pelvalin.integratech:fontProviderPackage
         */
        public static final int FontFamily_fontProviderPackage = 4;
        /**
         * @attr name com.pelvalin.integratech:fontProviderQuery
         */
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {
                0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
                0x01010570, 0x7f0400f8, 0x7f040100, 0x7f040101,
                0x7f040102, 0x7f040266
        };

        private styleable() {}
    }

    public static final class attr {
        public static final int font = 0x7f0400f8;
        public static final int fontProviderAuthority = 0x7f0400fa;
        public static final int fontProviderCerts = 0x7f0400fb;
        public static final int fontProviderFetchStrategy = 0x7f0400fc;
        public static final int fontProviderFetchTimeout = 0x7f0400fd;
        public static final int fontProviderPackage = 0x7f0400fe;
        public static final int fontProviderQuery = 0x7f0400ff;
        public static final int fontStyle = 0x7f040100;
        public static final int fontWeight = 0x7f040102;

        private attr() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f100138;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f100139;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f10013a;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f10013b;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f10013c;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f1001f5;
        public static final int Widget_Compat_NotificationActionText = 0x7f1001f6;

        private style() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f0f01a0;

        private string() {}
    }

    public static final class layout {
        public static final int notification_action = 0x7f0c0062;
        public static final int notification_action_tombstone = 0x7f0c0063;
        public static final int notification_template_custom_big = 0x7f0c0064;
        public static final int notification_template_icon_group = 0x7f0c0065;
        public static final int notification_template_part_chronometer = 0x7f0c0066;
        public static final int notification_template_part_time = 0x7f0c0067;

        private layout() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 0x7f0a0018;

        private integer() {}
    }

    public static final class id {
        public static final int action_container = 0x7f09000e;
        public static final int action_divider = 0x7f090010;
        public static final int action_image = 0x7f090011;
        public static final int action_text = 0x7f09001a;
        public static final int actions = 0x7f09001c;
        public static final int async = 0x7f090051;
        public static final int blocking = 0x7f090058;
        public static final int chronometer = 0x7f0900be;
        public static final int dataBinding;
        public static final int forever = 0x7f0900f6;
        public static final int icon = 0x7f09013e;
        public static final int icon_group = 0x7f090140;
        public static final int info = 0x7f090148;
        public static final int italic = 0x7f09014a;
        public static final int line1 = 0x7f090154;
        public static final int line3 = 0x7f090155;
        public static final int normal = 0x7f090179;
        public static final int notification_background = 0x7f09017a;
        public static final int notification_main_column = 0x7f09017b;
        public static final int notification_main_column_container = 0x7f09017c;
        public static final int right_icon = 0x7f0901be;
        public static final int right_side = 0x7f0901bf;
        public static final int text = 0x7f0901fa;
        public static final int text2 = 0x7f0901fb;
        public static final int time = 0x7f09020e;
        public static final int title = 0x7f090211;

        static {
            dataBinding = 0x7f0900cf;
        }

        private id() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f0800d1;
        public static final int notification_bg = 0x7f0800d2;
        public static final int notification_bg_low = 0x7f0800d3;
        public static final int notification_bg_low_normal = 0x7f0800d4;
        public static final int notification_bg_low_pressed = 0x7f0800d5;
        public static final int notification_bg_normal = 0x7f0800d6;
        public static final int notification_bg_normal_pressed = 0x7f0800d7;
        public static final int notification_icon_background = 0x7f0800d8;
        public static final int notification_template_icon_bg = 0x7f0800d9;
        public static final int notification_template_icon_low_bg = 0x7f0800da;
        public static final int notification_tile_bg = 0x7f0800db;
        public static final int notify_panel_notification_icon_bg = 0x7f0800dc;

        private drawable() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f070062;
        public static final int compat_button_inset_vertical_material = 0x7f070063;
        public static final int compat_button_padding_horizontal_material = 0x7f070064;
        public static final int compat_button_padding_vertical_material = 0x7f070065;
        public static final int compat_control_corner_material = 0x7f070066;
        public static final int notification_action_icon_size = 0x7f0700fb;
        public static final int notification_action_text_size = 0x7f0700fc;
        public static final int notification_big_circle_margin = 0x7f0700fd;
        public static final int notification_content_margin_start = 0x7f0700fe;
        public static final int notification_large_icon_height = 0x7f0700ff;
        public static final int notification_large_icon_width = 0x7f070100;
        public static final int notification_main_column_padding_top = 0x7f070101;
        public static final int notification_media_narrow_margin = 0x7f070102;
        public static final int notification_right_icon_size = 0x7f070103;
        public static final int notification_right_side_padding_top = 0x7f070104;
        public static final int notification_small_icon_background_padding = 0x7f070105;
        public static final int notification_small_icon_size_as_large = 0x7f070106;
        public static final int notification_subtext_size = 0x7f070107;
        public static final int notification_top_pad = 0x7f070108;
        public static final int notification_top_pad_large_text = 0x7f070109;

        private dimen() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 0x7f060090;
        public static final int notification_icon_bg_color = 0x7f060091;
        public static final int ripple_material_light = 0x7f0600a4;
        public static final int secondary_text_default_material_light = 0x7f0600ac;

        private color() {}
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f050000;

        private bool() {}
    }
}
