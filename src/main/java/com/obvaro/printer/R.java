package com.obvaro.printer;

/** Application resource IDs. */
public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034207;
        public static int status_amber           = 2131034878;
        public static int status_green           = 2131034879;
        public static int status_red             = 2131034880;
        private color() {}
    }

    public static final class drawable {
        public static int dot                    = 2131165318;
        public static int ic_arrow_back          = 2131165319;
        public static int ic_dashboard           = 2131165329;
        public static int ic_launcher_foreground = 2131165331;
        public static int ic_notification        = 2131165339;
        public static int ic_print               = 2131165340;
        private drawable() {}
    }

    public static final class id {
        public static int autoPrintSwitch       = 2131230808;
        public static int bottomNav             = 2131230818;
        public static int changePrinterButton   = 2131230836;
        public static int connBluetooth         = 2131230849;
        public static int connGroup             = 2131230850;
        public static int connNetwork           = 2131230851;
        public static int dashboard             = 2131230866;
        public static int dashboardBackButton   = 2131230867;
        public static int dashboardRefresh      = 2131230868;
        public static int dashboardToolbar      = 2131230869;
        public static int dashboardToolbarTitle = 2131230870;
        public static int findTokenButton       = 2131230922;
        public static int gbkSwitch             = 2131230935;
        public static int home                  = 2131230947;
        public static int keepScreenOnSwitch    = 2131230968;
        public static int langEscpos            = 2131230970;
        public static int langGroup             = 2131230971;
        public static int langTspl              = 2131230972;
        public static int logScroll             = 2131230982;
        public static int logText               = 2131230983;
        public static int maskedToken           = 2131230987;
        public static int nav_dashboard         = 2131231045;
        public static int nav_printer           = 2131231046;
        public static int networkFields         = 2131231054;
        public static int pairButton            = 2131231087;
        public static int pairError             = 2131231088;
        public static int pairing               = 2131231089;
        public static int paper58               = 2131231090;
        public static int paper80               = 2131231091;
        public static int paperGroup            = 2131231092;
        public static int pollIntervalInput     = 2131231104;
        public static int printerHostInput      = 2131231108;
        public static int printerName           = 2131231109;
        public static int printerPortInput      = 2131231110;
        public static int replaceTokenButton    = 2131231116;
        public static int reprintButton         = 2131231118;
        public static int serverUrlInput        = 2131231149;
        public static int serverUrlLayout       = 2131231150;
        public static int settings              = 2131231151;
        public static int settingsBackButton    = 2131231152;
        public static int settingsButton        = 2131231153;
        public static int settingsSaveButton    = 2131231154;
        public static int settingsServerUrl     = 2131231155;
        public static int shopName              = 2131231158;
        public static int statusDot             = 2131231190;
        public static int statusText            = 2131231191;
        public static int testPrintButton       = 2131231211;
        public static int tokenInput            = 2131231233;
        public static int tokenLayout           = 2131231234;
        public static int unpairButton          = 2131231252;
        public static int webView               = 2131231265;
        private id() {}
    }

    public static final class layout {
        public static int activity_main    = 2131427356;
        public static int screen_dashboard = 2131427432;
        public static int screen_main      = 2131427433;
        public static int screen_pairing   = 2131427434;
        public static int screen_settings  = 2131427435;
        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round      = 2131623938;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name             = 2131755036;
        public static int auto_print           = 2131755038;
        public static int back                 = 2131755039;
        public static int battery_allow        = 2131755040;
        public static int battery_message      = 2131755041;
        public static int battery_title        = 2131755042;
        public static int cancel               = 2131755056;
        public static int change_printer       = 2131755057;
        public static int conn_bluetooth       = 2131755062;
        public static int conn_network         = 2131755063;
        public static int connect_how          = 2131755064;
        public static int dashboard_load_error = 2131755065;
        public static int device_token         = 2131755066;
        public static int find_token_button    = 2131755072;
        public static int find_token_hint      = 2131755073;
        public static int invalid_server_url   = 2131755076;
        public static int invalid_token        = 2131755077;
        public static int keep_screen_on       = 2131755079;
        public static int nav_dashboard        = 2131755180;
        public static int nav_printer          = 2131755181;
        public static int no_printer_selected  = 2131755182;
        public static int notif_channel_name   = 2131755183;
        public static int notif_text           = 2131755184;
        public static int notif_title          = 2131755185;
        public static int ok                   = 2131755186;
        public static int pair                 = 2131755187;
        public static int pairing_in_progress  = 2131755188;
        public static int pairing_subtitle     = 2131755189;
        public static int pairing_title        = 2131755190;
        public static int paper_58             = 2131755191;
        public static int paper_80             = 2131755192;
        public static int paper_width          = 2131755193;
        public static int poll_interval        = 2131755199;
        public static int printer              = 2131755200;
        public static int printer_escpos       = 2131755201;
        public static int printer_ip           = 2131755202;
        public static int printer_ip_hint      = 2131755203;
        public static int printer_port         = 2131755204;
        public static int printer_tspl         = 2131755205;
        public static int printer_type         = 2131755206;
        public static int printer_type_hint    = 2131755207;
        public static int replace_token        = 2131755208;
        public static int reprint_last         = 2131755209;
        public static int save                 = 2131755210;
        public static int server_url           = 2131755215;
        public static int settings             = 2131755216;
        public static int settings_title       = 2131755217;
        public static int status_connecting    = 2131755221;
        public static int status_disconnected  = 2131755222;
        public static int status_printing      = 2131755223;
        public static int test_print           = 2131755224;
        public static int unpair               = 2131755225;
        public static int unpair_confirm       = 2131755226;
        public static int use_gbk              = 2131755227;
        private string() {}
    }

    public static final class style {
        public static int Theme_ObvaRoPrinter = 2131821095;
        private style() {}
    }
}
