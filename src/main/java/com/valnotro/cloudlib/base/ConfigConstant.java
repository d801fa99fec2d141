/*
 * Collects shared names as compile-time constants: the top-level strings serve as keys, EventType
 * groups event names, and APP_TYPE holds the integer run modes. Each field is a static final
 * String or int initialised by a literal, so javac copies the value into every class that reads
 * it. A changed value therefore reaches other classes only once they are recompiled too.
 */
package com.valnotro.cloudlib.base;

/**
 * String constants shared across the library. Some values are Intent extra names, e.g.
 * MAIN_HOME_URL_KEY, MAIN_HOME_TITLE and INIT_SPEECH_INENT in ValnotroHandler. Changing a value
 * breaks the match with any code that reads or stores the old name.
 */
public class ConfigConstant {
    public static final String MAIN_H5_FROM_IFRAME = "main_h5_from_iframe";
    public static final String INIT_SPEECH_INENT = "init_speech_inent";
    public static final String MAIN_HOME_URL_KEY = "main_home_url_key";
    public static final String MAIN_HOME_TITLE = "main_home_title";
    public static final String WEBVIEW_POST_JS = "webview_post_js";
    public static final String WEBVIEW_TITLE = "webview_title";
    public static final String WEBVIEW_ORIGIN = "webview_origin";
    public static final String SHARE_FILE_CACHE = "share_file_cache";
    public static final String CONFIRM_STATEMENT = "confirm_statement";
    public static final String PUSH_TOKEN = "push_token";
    public static final String SHOW_PERMISSION_TIME = "show_permission_time";
    public static final String APP_VERSION_NAME = "app_version_name";
    /**
     * The stored text differs from the constant's name, here and in LOGO_FILE_NAME
     * ("prefer_logo_name"), so searching saved data for the constant's name will not find the key.
     */
    public static final String APP_LOGO_NAME = "ync_app_logo";
    public static final String LOGO_FILE_NAME = "prefer_logo_name";
    /**
     * DEVICE_TYPE holds a value, the platform label "android", rather than a key name like the
     * fields around it.
     */
    public static final String DEVICE_TYPE = "android";
    public static final String WEBVIEW_METHOD = "webview_method";
    public static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";
    public static final String IS_FIRST_START_MAIN = "is_first_start_main";
    public static final String DIDI_ACTIVITY_URL = "didi_activity_url";
    public static final String NOBACK_URLS = "noback_urls";

    /**
     * Event names mix two styles: most values are snake_case, but GET_LOCATION_PERMISSION,
     * OPEN_LOCATION_SETTING and SHARE_FILE hold camelCase values, so any string match must use the
     * exact text here rather than one derived from the constant name.
     */
    public static interface EventType {
        public static final String SET_BAR_TITLE = "set_bar_title";
        public static final String SEND_PUSH_TOKEN = "send_push_token";
        public static final String UN_REGIST_XG = "un_regist_xg";
        public static final String FINISH_ACTICITY = "finish_acticity";
        public static final String START_LOCATION = "start_location";
        public static final String STOP_LOCATION = "stop_location";
        public static final String GET_LOCATION_PERMISSION = "getLocationPermission";
        public static final String OPEN_LOCATION_SETTING = "openLocationSetting";
        public static final String GET_LOCATION_INFO = "get_location_info";
        public static final String SET_STATUSBAR_COLOR = "set_statusbar_color";
        public static final String OPEN_NEW_WEBVIEWPAGE = "open_new_webviewpage";
        public static final String SCAN_BARCODE_FINISH = "scan_barcode_finish";
        public static final String SCAN_BARCODE = "scan_barcode";
        public static final String CALL_INVOICE_STEP = "call_invoice_step";
        public static final String SHOW_LOADING = "show_loading";
        public static final String SEND_EX_CARD_RESULT = "send_ex_card_result";
        public static final String GET_ECS_WX_CARD = "get_ecs_wx_card";
        public static final String COMMON_HTTP_REQUEST = "common_http_request";
        public static final String SET_TITLE_BAR_VISIBLE = "set_title_bar_visible";
        public static final String CHANGE_ORIENTATION = "change_orientation";
        public static final String SHARE_FILE = "shareFile";
        public static final String CLEAR_ALL_WEBVIEW_CACHE = "clear_all_webview_cache";
        public static final String CLEAR_WEBVIEW_CACHE = "clear_webview_cache";
        public static final String REQUEST_PERMISSION = "request_permission";
        public static final String DOWNLOAD_APK = "download_apk";
    }

    /**
     * These are the run modes stored by ContextHolder.initContext. ValnotroHandler.initX5 always
     * passes 1 (YN_SDK).
     */
    public static interface APP_TYPE{
        /**
         * Both modes are non-negative, so the -1 that ContextHolder.getApplicationMode returns
         * when no mode is set can never be mistaken for a real mode.
         */
        public static final int YN_APP = 0;
        public static final int YN_SDK = 1;
    }
}
