package com.fenvidor.zone.android.resources;

/** Automatically generated file. DO NOT MODIFY */

public final class R {
  public static final class xml {
    public static final int global_tracker = 0x7f050000;
  }
  public static final class style {
    public static final int GCAlert = 0x7f09018f;
    public static final int GCOverlay = 0x7f09018e;
    public static final int UnityThemeSelector = 0x7f090190;
  }
  public static final class string {
    public static final int auth_google_play_services_client_facebook_display_name = 0x7f0b00a6;
    public static final int auth_google_play_services_client_google_display_name = 0x7f0b00a5;
    public static final int bibleslots_free_app_name = 0x7f0b00b2;
    public static final int bibleslots_hd_app_name = 0x7f0b00b3;
    public static final int bibleslots_helpText = 0x7f0b00b8;
    public static final int bibleslots_welcomeText = 0x7f0b00b6;
    public static final int common_google_play_services_unknown_issue = 0x7f0b00a7;
    public static final int fairytales_appname = 0x7f0b00bb;
    public static final int favorites_appname = 0x7f0b00be;
    public static final int ga_trackingId = 0x7f0b00a4;
    public static final int gamehelper_app_misconfigured = 0x7f0b00a9;
    public static final int gamehelper_license_failed = 0x7f0b00aa;
    public static final int gamehelper_sign_in_failed = 0x7f0b00a8;
    public static final int gamehelper_unknown_error = 0x7f0b00ab;
    public static final int helpText = 0x7f0b00ad;
    public static final int loading_credits = 0x7f0b00b1;
    public static final int pharaohs_appname = 0x7f0b00bd;
    public static final int rate_game = 0x7f0b00ae;
    public static final int rate_game_description = 0x7f0b00af;
    public static final int rate_game_no_thanks = 0x7f0b00b0;
    public static final int romance_appname = 0x7f0b00ba;
    public static final int shakespeare_appname = 0x7f0b00bc;
    public static final int slotsheaven_free_app_name = 0x7f0b00b4;
    public static final int slotsheaven_hd_app_name = 0x7f0b00b5;
    public static final int slotsheaven_helpText = 0x7f0b00b9;
    public static final int slotsheaven_welcomeText = 0x7f0b00b7;
    public static final int welcomeText = 0x7f0b00ac;
  }
  public static final class raw {
    public static final int amazon_gc_prototype = 0x7f060000;
  }
  public static final class layout {
    public static final int activity_loading_dialog = 0x7f030019;
    public static final int contact_row = 0x7f03001e;
    public static final int gameservices = 0x7f03002b;
    public static final int google_plus_one = 0x7f03002c;
    public static final int webview = 0x7f030071;
  }
  public static final class integer {
    public static final int google_play_services_version = 0x7f0d000d;
  }
  public static final class id {
    public static final int cbSelect = 0x7f080085;
    public static final int divider = 0x7f080086;
    public static final int gameservicesView1 = 0x7f080090;
    public static final int imageView = 0x7f080075;
    public static final int llWrapper = 0x7f080082;
    public static final int nothing = 0x7f080091;
    public static final int plus_one_button = 0x7f080092;
    public static final int tvData = 0x7f080084;
    public static final int tvName = 0x7f080083;
    public static final int webView1 = 0x7f080132;
  }
  public static final class drawable {
    public static final int amazon_ads_close = 0x7f02004b;
    public static final int android_collect_icon = 0x7f02004c;
    public static final int android_dismiss_icon = 0x7f02004d;
    public static final int android_notification_icon = 0x7f02004e;
    public static final int bonus_button = 0x7f020051;
    public static final int bonus_button_focused = 0x7f020052;
    public static final int bonus_button_pressed = 0x7f020053;
    public static final int common_signin_btn_icon_dark = 0x7f02006e;
    public static final int common_signin_btn_icon_disabled_dark = 0x7f02006f;
    public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f020070;
    public static final int common_signin_btn_icon_disabled_focus_light = 0x7f020071;
    public static final int common_signin_btn_icon_disabled_light = 0x7f020072;
    public static final int common_signin_btn_icon_focus_dark = 0x7f020073;
    public static final int common_signin_btn_icon_focus_light = 0x7f020074;
    public static final int common_signin_btn_icon_light = 0x7f020075;
    public static final int common_signin_btn_icon_normal_dark = 0x7f020076;
    public static final int common_signin_btn_icon_normal_light = 0x7f020077;
    public static final int common_signin_btn_icon_pressed_dark = 0x7f020078;
    public static final int common_signin_btn_icon_pressed_light = 0x7f020079;
    public static final int common_signin_btn_text_dark = 0x7f02007a;
    public static final int common_signin_btn_text_disabled_dark = 0x7f02007b;
    public static final int common_signin_btn_text_disabled_focus_dark = 0x7f02007c;
    public static final int common_signin_btn_text_disabled_focus_light = 0x7f02007d;
    public static final int common_signin_btn_text_disabled_light = 0x7f02007e;
    public static final int common_signin_btn_text_focus_dark = 0x7f02007f;
    public static final int common_signin_btn_text_focus_light = 0x7f020080;
    public static final int common_signin_btn_text_light = 0x7f020081;
    public static final int common_signin_btn_text_normal_dark = 0x7f020082;
    public static final int common_signin_btn_text_normal_light = 0x7f020083;
    public static final int common_signin_btn_text_pressed_dark = 0x7f020084;
    public static final int common_signin_btn_text_pressed_light = 0x7f020085;
    public static final int ic_plusone_medium_off_client = 0x7f0200b4;
    public static final int ic_plusone_small_off_client = 0x7f0200b5;
    public static final int ic_plusone_standard_off_client = 0x7f0200b6;
    public static final int ic_plusone_tall_off_client = 0x7f0200b7;
    public static final int loading01 = 0x7f0200b8;
    public static final int loading02 = 0x7f0200b9;
    public static final int loading03 = 0x7f0200ba;
    public static final int loading04 = 0x7f0200bb;
    public static final int loading05 = 0x7f0200bc;
    public static final int loading06 = 0x7f0200bd;
    public static final int loading07 = 0x7f0200be;
    public static final int loading08 = 0x7f0200bf;
    public static final int loading_animation = 0x7f0200c0;
  }
  public static final class color {
    public static final int common_action_bar_splitter = 0x7f0a008d;
    public static final int common_signin_btn_dark_text_default = 0x7f0a0084;
    public static final int common_signin_btn_dark_text_disabled = 0x7f0a0086;
    public static final int common_signin_btn_dark_text_focused = 0x7f0a0087;
    public static final int common_signin_btn_dark_text_pressed = 0x7f0a0085;
    public static final int common_signin_btn_default_background = 0x7f0a008c;
    public static final int common_signin_btn_light_text_default = 0x7f0a0088;
    public static final int common_signin_btn_light_text_disabled = 0x7f0a008a;
    public static final int common_signin_btn_light_text_focused = 0x7f0a008b;
    public static final int common_signin_btn_light_text_pressed = 0x7f0a0089;
    public static final int common_signin_btn_text_dark = 0x7f0a009d;
    public static final int common_signin_btn_text_light = 0x7f0a009e;
    public static final int notification_icon_background = 0x7f0a0090;
    public static final int text_color_juan = 0x7f0a008e;
    public static final int text_shadow_pablo = 0x7f0a008f;
  }
  public static final class bool {
    public static final int ga_autoActivityTracking = 0x7f0c000a;
    public static final int ga_reportUncaughtExceptions = 0x7f0c000b;
  }
}
