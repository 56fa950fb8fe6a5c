package com.lordario.life.life_beer;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg_launch = 2131034148;

    public static int bg_normal = 2131034149;

    public static int black = 2131034150;

    public static int grayB4 = 2131034199;

    public static int primary = 2131034218;

    public static int text_normal = 2131034240;

    public static int transparent = 2131034243;

    public static int white = 2131034244;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_app_btn = 2131165268;

    public static int bg_app_btn_disable = 2131165269;

    public static int bg_app_btn_normal = 2131165270;

    public static int bg_call_dock = 2131165273;

    public static int bg_call_dock_btn = 2131165274;

    public static int bg_call_dock_btn_red = 2131165275;

    public static int bg_call_dock_btn_white = 2131165276;

    public static int bg_in_app_notification = 2131165277;

    public static int bg_white_6dp = 2131165278;

    public static int ic_launcher_background = 2131165333;

    public static int ic_launcher_foreground = 2131165334;

    public static int launch_background = 2131165341;

    public static int launch_background_christmas = 2131165342;

    public static int launch_background_new_year = 2131165343;
  }

  public static final class id {
    private id() {}

    public static int appBar = 2131230810;

    public static int appBarBackBtn = 2131230811;

    public static int call_button = 2131230840;

    public static int call_id = 2131230841;

    public static int communityNameTextView = 2131230858;

    public static int contentTextView = 2131230863;

    public static int countDownTextView = 2131230866;

    public static int hangUpButton = 2131230918;

    public static int hang_up = 2131230919;

    public static int hide_preview = 2131230922;

    public static int inAppNotificationView = 2131230937;

    public static int localvideocontainer = 2131230966;

    public static int muteButton = 2131230977;

    public static int openDoorButton = 2131230995;

    public static int payBTN = 2131231004;

    public static int portSIPVideoRenderer = 2131231007;

    public static int positiveButton = 2131231009;

    public static int remotevideocontainer = 2131231027;

    public static int rootView = 2131231033;

    public static int show_preview = 2131231064;

    public static int stepImageView = 2131231087;

    public static int stepView = 2131231088;

    public static int subtitleTextView = 2131231092;

    public static int switch_source = 2131231099;

    public static int titleTextView = 2131231126;

    public static int tpdCardInputForm = 2131231134;

    public static int webView = 2131231164;
  }

  public static final class layout {
    private layout() {}

    public static int activity_azure_communication = 2131427356;

    public static int activity_common_webview = 2131427358;

    public static int activity_port_sip_call = 2131427359;

    public static int activity_tap_pay = 2131427360;

    public static int dialog_alert = 2131427370;

    public static int dialog_in_app_notification = 2131427371;

    public static int dialog_loading = 2131427372;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int btn_leftchevron_back = 2131558400;

    public static int ic_launch_holiday_logo = 2131558401;

    public static int ic_launch_logo = 2131558402;

    public static int ic_launcher = 2131558403;

    public static int ic_launcher_christmas = 2131558404;

    public static int ic_launcher_christmas_adaptive_fore = 2131558405;

    public static int ic_launcher_christmas_round = 2131558406;

    public static int ic_launcher_new_year = 2131558407;

    public static int ic_launcher_new_year_round = 2131558408;

    public static int ic_videocall_leave = 2131558409;

    public static int ic_videocall_mute = 2131558410;

    public static int ic_videocall_mute_g = 2131558411;

    public static int ic_videocall_open = 2131558412;

    public static int img_launch = 2131558413;

    public static int img_launchpage_christmas = 2131558414;

    public static int img_launchpage_newyear = 2131558415;

    public static int img_lifestoreorder_step_2 = 2131558416;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689507;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131689517;

    public static int default_web_client_id = 2131689538;

    public static int gcm_defaultSenderId = 2131689546;

    public static int google_api_key = 2131689547;

    public static int google_app_id = 2131689548;

    public static int google_crash_reporting_api_key = 2131689549;

    public static int google_storage_bucket = 2131689551;

    public static int project_id = 2131689569;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 2131755174;

    public static int LoadingDialogTheme = 2131755175;

    public static int NormalDarkTheme = 2131755176;

    public static int NormalLightTheme = 2131755177;
  }
}
