package com.renlenex.privateapi;

public final class R {
    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] LoadingImageView = {2130772094, 2130772095, 2130772096};
        public static final int[] SignInButton = {2130772144, 2130772145, 2130772146};
    }

    public static final class string {
        public static final int app_name = 2131230817;
        public static final int auth_google_play_services_client_facebook_display_name = 2131230821;
        public static final int auth_google_play_services_client_google_display_name = 2131230822;
        public static final int common_android_wear_notification_needs_update_text = 2131230755;
        public static final int common_android_wear_update_text = 2131230756;
        public static final int common_android_wear_update_title = 2131230757;
        public static final int common_google_play_services_api_unavailable_text = 2131230758;
        public static final int common_google_play_services_enable_button = 2131230759;
        public static final int common_google_play_services_enable_text = 2131230760;
        public static final int common_google_play_services_enable_title = 2131230761;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131230762;
        public static final int common_google_play_services_install_button = 2131230763;
        public static final int common_google_play_services_install_text_phone = 2131230764;
        public static final int common_google_play_services_install_text_tablet = 2131230765;
        public static final int common_google_play_services_install_title = 2131230766;
        public static final int common_google_play_services_invalid_account_text = 2131230767;
        public static final int common_google_play_services_invalid_account_title = 2131230768;
        public static final int common_google_play_services_needs_enabling_title = 2131230769;
        public static final int common_google_play_services_network_error_text = 2131230770;
        public static final int common_google_play_services_network_error_title = 2131230771;
        public static final int common_google_play_services_notification_needs_update_title = 2131230772;
        public static final int common_google_play_services_notification_ticker = 2131230773;
        public static final int common_google_play_services_sign_in_failed_text = 2131230774;
        public static final int common_google_play_services_sign_in_failed_title = 2131230775;
        public static final int common_google_play_services_unknown_issue = 2131230776;
        public static final int common_google_play_services_unsupported_text = 2131230777;
        public static final int common_google_play_services_unsupported_title = 2131230778;
        public static final int common_google_play_services_update_button = 2131230779;
        public static final int common_google_play_services_update_text = 2131230780;
        public static final int common_google_play_services_update_title = 2131230781;
        public static final int common_google_play_services_updating_text = 2131230782;
        public static final int common_google_play_services_updating_title = 2131230783;
        public static final int common_open_on_phone = 2131230784;
        public static final int common_signin_button_text = 2131230785;
        public static final int common_signin_button_text_long = 2131230786;
    }

    public static final class layout {
        public static final int event_debug_toast = 2130968641;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492880;
    }

    public static final class id {
        public static final int adjust_height = 2131689620;
        public static final int adjust_width = 2131689621;
        public static final int auto = 2131689633;
        public static final int dark = 2131689634;
        public static final int eventDebugToastBg = 2131689838;
        public static final int eventDebugToastText = 2131689839;
        public static final int icon_only = 2131689630;
        public static final int light = 2131689635;
        public static final int none = 2131689582;
        public static final int standard = 2131689631;
        public static final int wide = 2131689632;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837746;
        public static final int common_google_signin_btn_icon_dark = 2130837747;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837748;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837749;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837750;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837751;
        public static final int common_google_signin_btn_icon_light = 2130837752;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837753;
        public static final int common_google_signin_btn_icon_light_focused = 2130837754;
        public static final int common_google_signin_btn_icon_light_normal = 2130837755;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837756;
        public static final int common_google_signin_btn_text_dark = 2130837757;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837758;
        public static final int common_google_signin_btn_text_dark_focused = 2130837759;
        public static final int common_google_signin_btn_text_dark_normal = 2130837760;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837761;
        public static final int common_google_signin_btn_text_light = 2130837762;
        public static final int common_google_signin_btn_text_light_disabled = 2130837763;
        public static final int common_google_signin_btn_text_light_focused = 2130837764;
        public static final int common_google_signin_btn_text_light_normal = 2130837765;
        public static final int common_google_signin_btn_text_light_pressed = 2130837766;
        public static final int common_ic_googleplayservices = 2130837767;
        public static final int common_plus_signin_btn_icon_dark = 2130837768;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837769;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837770;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837771;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837772;
        public static final int common_plus_signin_btn_icon_light = 2130837773;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837774;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837775;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837776;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837777;
        public static final int common_plus_signin_btn_text_dark = 2130837778;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837779;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837780;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837781;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837782;
        public static final int common_plus_signin_btn_text_light = 2130837783;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837784;
        public static final int common_plus_signin_btn_text_light_focused = 2130837785;
        public static final int common_plus_signin_btn_text_light_normal = 2130837786;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837787;
        public static final int powered_by_google_dark = 2130838178;
        public static final int powered_by_google_light = 2130838179;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131624023;
        public static final int common_google_signin_btn_text_dark = 2131624244;
        public static final int common_google_signin_btn_text_dark_default = 2131624024;
        public static final int common_google_signin_btn_text_dark_disabled = 2131624025;
        public static final int common_google_signin_btn_text_dark_focused = 2131624026;
        public static final int common_google_signin_btn_text_dark_pressed = 2131624027;
        public static final int common_google_signin_btn_text_light = 2131624245;
        public static final int common_google_signin_btn_text_light_default = 2131624028;
        public static final int common_google_signin_btn_text_light_disabled = 2131624029;
        public static final int common_google_signin_btn_text_light_focused = 2131624030;
        public static final int common_google_signin_btn_text_light_pressed = 2131624031;
        public static final int common_plus_signin_btn_text_dark = 2131624246;
        public static final int common_plus_signin_btn_text_dark_default = 2131624032;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131624033;
        public static final int common_plus_signin_btn_text_dark_focused = 2131624034;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131624035;
        public static final int common_plus_signin_btn_text_light = 2131624247;
        public static final int common_plus_signin_btn_text_light_default = 2131624036;
        public static final int common_plus_signin_btn_text_light_disabled = 2131624037;
        public static final int common_plus_signin_btn_text_light_focused = 2131624038;
        public static final int common_plus_signin_btn_text_light_pressed = 2131624039;
    }

    public static final class attr {
        public static final int buttonSize = 2130772144;
        public static final int circleCrop = 2130772096;
        public static final int colorScheme = 2130772145;
        public static final int imageAspectRatio = 2130772095;
        public static final int imageAspectRatioAdjust = 2130772094;
        public static final int scopeUris = 2130772146;
    }
}
