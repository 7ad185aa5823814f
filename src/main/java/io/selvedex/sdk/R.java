package io.selvedex.sdk;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int bottom_slide_down = 2130771980;
        public static final int bottom_slide_up = 2130771981;
        public static final int top_slide_down = 2130772037;
        public static final int top_slide_up = 2130772038;

        private anim() {
        }
    }

    public static final class attr {
        public static final int adSize = 2130903078;
        public static final int adSizes = 2130903079;
        public static final int adUnitId = 2130903080;
        public static final int font = 2130903357;
        public static final int fontProviderAuthority = 2130903359;
        public static final int fontProviderCerts = 2130903360;
        public static final int fontProviderFetchStrategy = 2130903361;
        public static final int fontProviderFetchTimeout = 2130903362;
        public static final int fontProviderPackage = 2130903363;
        public static final int fontProviderQuery = 2130903364;
        public static final int fontStyle = 2130903365;
        public static final int fontWeight = 2130903367;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class color {
        public static final int black = 2131034158;
        public static final int com_inappmessage_background_light = 2131034205;
        public static final int com_inappmessage_button_bg_light = 2131034206;
        public static final int com_inappmessage_button_text_light = 2131034207;
        public static final int com_inappmessage_frame_light = 2131034208;
        public static final int com_inappmessage_header_text = 2131034209;
        public static final int com_inappmessage_icon = 2131034210;
        public static final int com_inappmessage_icon_background = 2131034211;
        public static final int com_inappmessage_text = 2131034212;
        public static final int notification_action_color_filter = 2131034426;
        public static final int notification_icon_bg_color = 2131034427;
        public static final int notification_material_background_media_default_color = 2131034428;
        public static final int primary_text_default_material_dark = 2131034449;
        public static final int purple_200 = 2131034454;
        public static final int purple_500 = 2131034455;
        public static final int purple_700 = 2131034456;
        public static final int ripple_material_light = 2131034459;
        public static final int secondary_text_default_material_dark = 2131034467;
        public static final int secondary_text_default_material_light = 2131034468;
        public static final int teal_200 = 2131034487;
        public static final int teal_700 = 2131034488;
        public static final int white = 2131034523;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099749;
        public static final int compat_button_inset_vertical_material = 2131099750;
        public static final int compat_button_padding_horizontal_material = 2131099751;
        public static final int compat_button_padding_vertical_material = 2131099752;
        public static final int compat_control_corner_material = 2131099753;
        public static final int notification_action_icon_size = 2131099968;
        public static final int notification_action_text_size = 2131099969;
        public static final int notification_big_circle_margin = 2131099970;
        public static final int notification_content_margin_start = 2131099971;
        public static final int notification_large_icon_height = 2131099972;
        public static final int notification_large_icon_width = 2131099973;
        public static final int notification_main_column_padding_top = 2131099974;
        public static final int notification_media_narrow_margin = 2131099975;
        public static final int notification_right_icon_size = 2131099976;
        public static final int notification_right_side_padding_top = 2131099977;
        public static final int notification_small_icon_background_padding = 2131099978;
        public static final int notification_small_icon_size_as_large = 2131099979;
        public static final int notification_subtext_size = 2131099980;
        public static final int notification_top_pad = 2131099981;
        public static final int notification_top_pad_large_text = 2131099982;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_com_selvedex_inappmessage_cancel_button_border = 2131165343;
        public static final int ic_com_selvedex_inappmessage_closebutton = 2131165344;
        public static final int ic_com_selvedex_inappmessage_retry = 2131165345;
        public static final int notification_action_background = 2131165385;
        public static final int notification_bg = 2131165386;
        public static final int notification_bg_low = 2131165387;
        public static final int notification_bg_low_normal = 2131165388;
        public static final int notification_bg_low_pressed = 2131165389;
        public static final int notification_bg_normal = 2131165390;
        public static final int notification_bg_normal_pressed = 2131165391;
        public static final int notification_icon_background = 2131165392;
        public static final int notification_template_icon_bg = 2131165393;
        public static final int notification_template_icon_low_bg = 2131165394;
        public static final int notification_tile_bg = 2131165395;
        public static final int notify_panel_notification_icon_bg = 2131165396;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action0 = 2131230769;
        public static final int action_container = 2131230777;
        public static final int action_divider = 2131230779;
        public static final int action_image = 2131230780;
        public static final int action_text = 2131230786;
        public static final int actions = 2131230787;
        public static final int async = 2131230801;
        public static final int base_layout = 2131230806;
        public static final int blocking = 2131230808;
        public static final int cancel_action = 2131230819;
        public static final int chronometer = 2131230832;
        public static final int com_adbirx_inappmessage_modal_progressbar = 2131230837;
        public static final int com_adbirx_inappmessage_modal_progressbar_layout = 2131230838;
        public static final int com_adbirx_inappmessage_modal_text_and_button_layout = 2131230839;
        public static final int com_adbirx_inappmessage_slideup_progressbar = 2131230840;
        public static final int com_adbirx_inappmessage_slideup_progressbar_layout = 2131230841;
        public static final int com_selvedex_inappmessage_body = 2131230842;
        public static final int com_selvedex_inappmessage_fullscreen_button_dual_first = 2131230843;
        public static final int com_selvedex_inappmessage_fullscreen_button_dual_second = 2131230844;
        public static final int com_selvedex_inappmessage_fullscreen_button_layout = 2131230845;
        public static final int com_selvedex_inappmessage_fullscreen_button_layout_dual = 2131230846;
        public static final int com_selvedex_inappmessage_fullscreen_button_layout_single = 2131230847;
        public static final int com_selvedex_inappmessage_fullscreen_button_single = 2131230848;
        public static final int com_selvedex_inappmessage_fullscreen_close_button = 2131230849;
        public static final int com_selvedex_inappmessage_fullscreen_default_imageview = 2131230850;
        public static final int com_selvedex_inappmessage_fullscreen_default_imageview_layout = 2131230851;
        public static final int com_selvedex_inappmessage_fullscreen_imageview = 2131230852;
        public static final int com_selvedex_inappmessage_fullscreen_progressbar = 2131230853;
        public static final int com_selvedex_inappmessage_fullscreen_progressbar_layout = 2131230854;
        public static final int com_selvedex_inappmessage_fullscreen_scrollview = 2131230855;
        public static final int com_selvedex_inappmessage_modal = 2131230856;
        public static final int com_selvedex_inappmessage_modal_button_dual_first = 2131230857;
        public static final int com_selvedex_inappmessage_modal_button_dual_second = 2131230858;
        public static final int com_selvedex_inappmessage_modal_button_layout = 2131230859;
        public static final int com_selvedex_inappmessage_modal_button_layout_dual = 2131230860;
        public static final int com_selvedex_inappmessage_modal_button_layout_single = 2131230861;
        public static final int com_selvedex_inappmessage_modal_button_single = 2131230862;
        public static final int com_selvedex_inappmessage_modal_close_button = 2131230863;
        public static final int com_selvedex_inappmessage_modal_container = 2131230864;
        public static final int com_selvedex_inappmessage_modal_default_imageview = 2131230865;
        public static final int com_selvedex_inappmessage_modal_default_imageview_layout = 2131230866;
        public static final int com_selvedex_inappmessage_modal_header_text = 2131230867;
        public static final int com_selvedex_inappmessage_modal_imageview = 2131230868;
        public static final int com_selvedex_inappmessage_modal_imageview_layout = 2131230869;
        public static final int com_selvedex_inappmessage_modal_message_text = 2131230870;
        public static final int com_selvedex_inappmessage_modal_scrollview = 2131230871;
        public static final int com_selvedex_inappmessage_modal_text_layout = 2131230872;
        public static final int com_selvedex_inappmessage_slideup_default_imageview_layout = 2131230873;
        public static final int com_selvedex_inappmessage_slideup_frame = 2131230874;
        public static final int com_selvedex_inappmessage_slideup_imageview = 2131230875;
        public static final int com_selvedex_inappmessage_slideup_textview = 2131230876;
        public static final int com_selvedex_inappmessage_text_layout = 2131230877;
        public static final int com_selvedex_inappmessage_title = 2131230878;
        public static final int end_padder = 2131230917;
        public static final int forever = 2131230937;
        public static final int icon = 2131230950;
        public static final int icon_group = 2131230951;
        public static final int info = 2131230960;
        public static final int italic = 2131230963;
        public static final int line1 = 2131230973;
        public static final int line3 = 2131230974;
        public static final int media_actions = 2131230979;
        public static final int normal = 2131231021;
        public static final int notification_background = 2131231022;
        public static final int notification_main_column = 2131231023;
        public static final int notification_main_column_container = 2131231024;
        public static final int right_icon = 2131231049;
        public static final int right_side = 2131231050;
        public static final int status_bar_latest_event_content = 2131231109;
        public static final int text = 2131231125;
        public static final int text2 = 2131231126;
        public static final int time = 2131231140;
        public static final int title = 2131231141;

        private id() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296260;
        public static final int google_play_services_version = 2131296264;
        public static final int status_bar_notification_info_maxnum = 2131296281;

        private integer() {
        }
    }

    public static final class layout {
        public static final int layout_full_message_image = 2131427388;
        public static final int layout_full_message_image_with_text = 2131427389;
        public static final int layout_modal_message_image = 2131427390;
        public static final int layout_modal_message_image_and_text = 2131427391;
        public static final int layout_modal_message_text = 2131427392;
        public static final int layout_slideup_message = 2131427393;
        public static final int notification_action = 2131427428;
        public static final int notification_action_tombstone = 2131427429;
        public static final int notification_media_action = 2131427430;
        public static final int notification_media_cancel_action = 2131427431;
        public static final int notification_template_big_media = 2131427432;
        public static final int notification_template_big_media_custom = 2131427433;
        public static final int notification_template_big_media_narrow = 2131427434;
        public static final int notification_template_big_media_narrow_custom = 2131427435;
        public static final int notification_template_custom_big = 2131427436;
        public static final int notification_template_icon_group = 2131427437;
        public static final int notification_template_lines_media = 2131427438;
        public static final int notification_template_media = 2131427439;
        public static final int notification_template_media_custom = 2131427440;
        public static final int notification_template_part_chronometer = 2131427441;
        public static final int notification_template_part_time = 2131427442;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755081;
        public static final int common_google_play_services_unknown_issue = 2131755153;
        public static final int s1 = 2131755239;
        public static final int s2 = 2131755240;
        public static final int s3 = 2131755241;
        public static final int s4 = 2131755242;
        public static final int s5 = 2131755243;
        public static final int s6 = 2131755244;
        public static final int s7 = 2131755245;
        public static final int status_bar_notification_info_overflow = 2131755256;

        private string() {
        }
    }

    public static final class style {
        public static final int BottomSlideUpAnimation = 2131820763;
        public static final int InAppMessage = 2131820773;
        public static final int InAppMessage_FullScreen = 2131820774;
        public static final int InAppMessage_FullScreen_Button = 2131820775;
        public static final int InAppMessage_FullScreen_Button_Dual = 2131820776;
        public static final int InAppMessage_FullScreen_Button_Dual_First = 2131820777;
        public static final int InAppMessage_FullScreen_Button_Dual_Second = 2131820778;
        public static final int InAppMessage_FullScreen_Button_LinearLayout = 2131820780;
        public static final int InAppMessage_FullScreen_Button_Single = 2131820779;
        public static final int InAppMessage_FullScreen_CloseButton = 2131820781;
        public static final int InAppMessage_FullScreen_DefaultImage = 2131820782;
        public static final int InAppMessage_FullScreen_DefaultTextView = 2131820783;
        public static final int InAppMessage_FullScreen_Image = 2131820784;
        public static final int InAppMessage_FullScreen_ImageWithText = 2131820785;
        public static final int InAppMessage_FullScreen_ImageWithText_Button_LinearLayout = 2131820786;
        public static final int InAppMessage_FullScreen_ImageWithText_Image_Land = 2131820787;
        public static final int InAppMessage_FullScreen_ImageWithText_Image_Portrait = 2131820788;
        public static final int InAppMessage_FullScreen_Text = 2131820789;
        public static final int InAppMessage_FullScreen_Text_Body = 2131820790;
        public static final int InAppMessage_FullScreen_Text_RelativeLayout = 2131820792;
        public static final int InAppMessage_FullScreen_Text_Title = 2131820791;
        public static final int InAppMessage_Modal = 2131820793;
        public static final int InAppMessage_ModalTextOnly = 2131820810;
        public static final int InAppMessage_ModalTextOnly_Text_And_button_Frame = 2131820811;
        public static final int InAppMessage_Modal_Button = 2131820794;
        public static final int InAppMessage_Modal_Button_Dual = 2131820795;
        public static final int InAppMessage_Modal_Button_Dual_First = 2131820796;
        public static final int InAppMessage_Modal_Button_Dual_Second = 2131820797;
        public static final int InAppMessage_Modal_Button_Single = 2131820798;
        public static final int InAppMessage_Modal_CloseButton = 2131820799;
        public static final int InAppMessage_Modal_Frame = 2131820800;
        public static final int InAppMessage_Modal_Image = 2131820801;
        public static final int InAppMessage_Modal_Image_Land = 2131820802;
        public static final int InAppMessage_Modal_Layout = 2131820803;
        public static final int InAppMessage_Modal_Layout_Button_Linearlayout = 2131820804;
        public static final int InAppMessage_Modal_Layout_Text_Linearlayout = 2131820805;
        public static final int InAppMessage_Modal_ScrollView = 2131820806;
        public static final int InAppMessage_Modal_ScrollView_Image_And_Text = 2131820807;
        public static final int InAppMessage_Modal_Text_And_button_Frame = 2131820808;
        public static final int InAppMessage_Modal_Text_And_button_Frame_Image_And_Text = 2131820809;
        public static final int InAppMessage_SlideUp = 2131820812;
        public static final int InAppMessage_SlideUp_Frame = 2131820813;
        public static final int InAppMessage_SlideUp_Image = 2131820814;
        public static final int InAppMessage_SlideUp_Land = 2131820815;
        public static final int InAppMessage_SlideUp_Land_BaseLayout = 2131820816;
        public static final int InAppMessage_SlideUp_Portrait = 2131820817;
        public static final int InAppMessage_SlideUp_Portrait_BaseLayout = 2131820818;
        public static final int InAppMessage_SlideUp_ProgressBar = 2131820819;
        public static final int InAppMessage_SlideUp_ProgressBarLayout = 2131820820;
        public static final int InAppMessage_SlideUp_RetryImage = 2131820821;
        public static final int InAppMessage_SlideUp_RetryImageLayout = 2131820822;
        public static final int InAppMessage_SlideUp_Text = 2131820823;
        public static final int InAppMessage_Text = 2131820824;
        public static final int InAppMessage_Text_Body = 2131820825;
        public static final int InAppMessage_Text_Header = 2131820826;
        public static final int TextAppearance_Compat_Notification = 2131820966;
        public static final int TextAppearance_Compat_Notification_Info = 2131820967;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131820968;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820969;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131820970;
        public static final int TextAppearance_Compat_Notification_Media = 2131820971;
        public static final int TextAppearance_Compat_Notification_Time = 2131820972;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131820973;
        public static final int TextAppearance_Compat_Notification_Title = 2131820974;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131820975;
        public static final int Theme_IAPTheme = 2131821037;
        public static final int TopSlideUpAnimation = 2131821135;
        public static final int Widget_Compat_NotificationActionContainer = 2131821211;
        public static final int Widget_Compat_NotificationActionText = 2131821212;

        private style() {
        }
    }

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] AdsAttrs = new int[]{R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int[] FontFamily = new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, R.attr.font, R.attr.fontStyle, 2130903366, R.attr.fontWeight, 2130903766};

        private styleable() {
        }
    }
}
