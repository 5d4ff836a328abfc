/*
 * Holds the app's shared constants: backend and image-host base addresses, preference and
 * intent-extra key names, picture limits, subject codes, error strings and analytics event
 * identifiers. Most backend bases go through server, so the jalrevex.server system property can
 * swap them all for one base when the class is first initialised. ImageUploadHelper reads its
 * upload, token and image-host bases and its failure string from here.
 */
package com.jalrevex.sun.util;

/**
 * Final with only static members, so it is used purely through field references and cannot be
 * subclassed.
 */
public final class SharedConstants {
	/**
	 * The Java system property that, when set, points every backend base below at one server
	 * (for example a local stand-in at http://127.0.0.1:8765/), keeping each path.
	 */
	public static final String SERVER_PROPERTY = "jalrevex.server";

	/**
	 * Returns the server named by SERVER_PROPERTY, or base when the property is not set.
	 */
	public static String server(String base) {
		// The static fields below call this only once, during class initialisation, so the
		// property must be set before SharedConstants is first touched; changing it later leaves
		// those fields as they were.
		String server = System.getProperty(SERVER_PROPERTY);
		// An unset or empty property gives base; otherwise the property replaces base whole.
		// Callers append paths straight onto the result, as APP_SERVER plus "security/7niutoken"
		// in ImageUploadHelper, so a property value needs a trailing slash.
		return server == null || server.length() == 0 ? base : server;
	}

	/*
	 * Settings for the application
	 */
	public static final String APP_SERVER = server("http://www.app-server.example/");
	/**
	 * Not routed through server, so the property leaves this and JY_SERVER unchanged.
	 */
	public static final String TEST_APP_SERVER = "http://test.app-server.example/";
	public static final String JY_SERVER =
	        "http://www.main-site.example/";
	/**
	 * Image-host bases that upload2Qiniu puts before the returned key: this one for ordinary
	 * uploads, FORCE_QINIU_SERVER for FORCE_UPLOAD and UPLOAD_AVATAR_QINIU_SERVER for
	 * UPLOAD_AVATAR; all three follow the server property.
	 */
	public static final String QINIU_SERVER =
	        server("http://cdn-images.example/");
	public static final String FORCE_QINIU_SERVER =
	        server("http://cdn-force.example/");
	public static final String UPLOAD_AVATAR_QINIU_SERVER = server("http://cdn-avatar.example/");
	public static final String PREFER_NAME = "com.jalrevex.sun";
	/**
	 * These and the similar string constants below are key names, not stored values; renaming one
	 * makes data saved under the old name unreachable to code that reads the new one.
	 */
	public static final String TOKEN_KEY = "token";
	public static final String JY_TOKEN = "jytoken";
	public static final String TOKEN_UPDATE_TIME = "token_update_time";
	/**
	 * Deprecated names stay declared so existing references still compile, with a warning at each
	 * use.
	 */
	@Deprecated
	public static final String DEVICE_ID = "device_id";
	@Deprecated
	public static final String DEVICE_SN = "device_sn";
	public static final String LANGUAGE = "language";

	public static final String LOTTERY = "lottery";

	public static final String OCR_IMG_HEIGHT = "ocr_img_height";
	public static final String OCR_IMG_WIDTH = "ocr_img_width";
	public static final String OCR_RESULT = "ocr_result";
	public static final String OCR_SERVER_FILE = "ocr_server_file";
	@Deprecated
	public static final String OCR_LOCAL_IMG_PATH = "ocr_local_img_path";
	public static final String OCR_KEYWORD = "ocr_keyword";
	@Deprecated
	public static final String OCR_GRAY_IMG_PATH = "ocr_gray_img_path";
	/**
	 * 900 × 1024 = 921600 bytes.
	 */
	public static final int IMAGE_UPLOAD_LIMIT = 900 * 1024;
	public static final String SPLASH_VERSION = "splash_version";
	public static final int MAX_PICTURE_WIDTH = 1920;
	public static final int MAX_PICTURE_HEIGHT = 1080;
	/**
	 * Pixel count rather than a length: 1920 × 1080 = 2073600; MIN_PICTURE_SIZE below is 1024 ×
	 * 768 = 786432 pixels.
	 */
	public static final int MAX_PICTURE_SIZE = MAX_PICTURE_WIDTH
	        * MAX_PICTURE_HEIGHT;
	public static final int MIN_PICTURE_SIZE = 1024 * 768;
	/**
	 * Going by their names, the subject codes group by tens digit: 1x primary, 2x junior and 3x
	 * senior, with 0 for any subject and 99 for composition, so the values are sparse rather than
	 * consecutive.
	 */
	public static final int ANY_SUBJECT = 0;
	public static final int PRIMARY_MATH_SUBJECT = 10;
	public static final int PRIMARY_CHINESE_SUBJECT = 14;
	public static final int PRIMARY_ENGLISH_SUBJECT = 16;

	public static final int JUNIOR_MATH_SUBJECT = 20;
	public static final int JUNIOR_PHYSICS_SUBJECT = 21;
	public static final int JUNIOR_CHEMISTRY_SUBJECT = 22;
	public static final int JUNIOR_BIOLOGY_SUBJECT = 23;
	public static final int JUNIOR_CHINESE_SUBJECT = 24;
	public static final int JUNIOR_GEOGRAPHY_SUBJECT = 25;
	public static final int JUNIOR_ENGLISH_SUBJECT = 26;
	public static final int JUNIOR_POLITICS_SUBJECT = 27;
	public static final int JUNIOR_HISTORY_SUBJECT = 28;

	public static final int SENIOR_MATH_SUBJECT = 30;
	public static final int SENIOR_PHYSICS_SUBJECT = 31;
	public static final int SENIOR_CHEMISTRY_SUBJECT = 32;
	public static final int SENIOR_BIOLOGY_SUBJECT = 33;
	public static final int SENIOR_CHINESE_SUBJECT = 34;
	public static final int SENIOR_GEOGRAPHY_SUBJECT = 35;
	public static final int SENIOR_ENGLISH_SUBJECT = 36;
	public static final int SENIOR_POLITICS_SUBJECT = 37;
	public static final int SENIOR_HISTORY_SUBJECT = 38;

	public static final int COMPOSITION_SUBJECT = 99;

	public static final String IS_SHOW_MATH_KEYPAD = "isShowMathKeypad";
	public static final String SUBJECT_ID = "subjectID";
	public static final String HAS_ENTER_GUIDER = "hasEnterGuider";
	public static final String PRE_DAY = "preDay";
	public static final String CLEARING_TIME = "Clearing_time";
	public static final String SEARCH_DATA_TYPE = "search_data_type";
	public static final String SEARCH_KEY = "search_key";
	public static final String MESSAGE_NEW = "message_new";
	public static final String FEEDBACK_NEW = "feedback_new";
	public static final String FIRST_RUN = "first_run";
	public static final String IS_FIRST_TIME_IN_MAIN = "isFirstTimeInMain";
	public static final String HAS_ENTER_LOTTERY = "hasEnterLottert";
	public static final String IS_FIRST_TIME_IN_DETAIL = "isFirstTimeInDetail";
	public static final String LAST_SEARCH_KEY = "search_keyowrd";
	public static final String LAST_DTAIL_ID = "detail_id";
	public static final String DEFAULT_MESSAGE_TIME = "msg_default_time";
	public static final String FEEDBACK_DEFAULT_TIME =
	        "feedback_default_time";
	public static final String UMENG_UPDATE_TIME = "umeng_update_time";
	public static final String HAS_CLEARED_FEEDBACK = "hasClearedFeedback";
	public static final String INTENT_EXTRA_TITLE_BACK_TEXT = "back_text";
	public static final String INTENT_EXTRA_WEB_DESC = "web_desc";
	public static final String INTENT_EXTRA_SHOW_TITLE = "show_title";
	public static final String INTENT_EXTRA_URL = "url";
	public static final String INTENT_EXTRA_FROM_NOTIFICATION =
	        "from_notification";
	public static final String INTENT_EXTRA_NOT_SHOW_SHARE =
	        "not_show_share";
	public static final String IS_CAMERA_PERMISSION = "isCameraPermission";
	public static final String ERROR_TYPE_KEY = "error_code";
	public static final String ERROR_CRASH = "internal_error";
	public static final String ERROR_NETWORK_ERR = "network_error";
	public static final String ERROR_NO_NETWORK = "no_network";
	/**
	 * Passed to ImageUploadListener.onFailed by ImageUploadHelper when an upload ends without a
	 * server file name.
	 */
	public static final String UPLOAD_FAILED = "uploadFailed";
	/**
	 * Five seconds in milliseconds; NETWORK_TIME_OUT_MILS below is a key name string, not a
	 * duration.
	 */
	public static final int DEFAULT_TIME_OUT_MILS = 5 * 1000;
	public static final String NETWORK_TIME_OUT_MILS =
	        "NETWORK_TIME_OUT_MILS";
	public static final String XG_PUSH_SWITCH = "xg_push_switch";
	public static final String HAS_COMMIT_INFO = "has_commit_info";
	public static final String FIRST_TAKE_PHOTO = "first_take_photo";

	public static final String ACTION_HOME = "home";
	public static final String ACTION_TAKEPHOTO = "take_photo";

	public static final String WX_ORIGINAL_ID = "YOUR_WX_ORIGINAL_ID";
	public static final String PARAM_REQUEST_SN = "sn";
	public static final String PARAM_REQUEST_ID = "id";

	public static final String SPEECH_RESULT = "speech_result";

	public static final String BROADCAST_KEY = "broadcast_info";
	public static final String BROADCAST_REFIX_CLOSE_KEY =
	        "broadcast_close_";
	public static final String CHEAT_PREFIX_KEY = "cheat-";

	public static final String FLOATING_KEY = "floating";
	public static final String HISTORY_SEARCH_KEY = "isHistory";

	public static final String FIRST_IMG_SEARCH = "first_img_search";

	public static final String ACTION_REDO_SEARCH = "redo_search";

	public static final String UM_COMMON_BUTTON_CLICK_EVENT_ID =
	        "common_click";

	/**
	 * One declaration holds all of these identifiers, separated by commas up to the final
	 * semicolon; some values are non-ASCII text, so the source must be compiled with an encoding
	 * that matches the file.
	 */
	public static final String
	        UM_INPUT_CLICK_EVENT_ID = "input_click",
	        UM_INPUT_TYPE_EVENT_ID = "input_type",
	        UM_INPUT_HOMEPAGE = "input_homepage",
	        UM_INPUT_COMPOSITION = "input_zuowen",
	        UM_MAIN_INPUT = "主页输入框",
	        UM_INPUT_SEARCH_RESULT = "搜索结果输入框",
	        UM_KEYBOARD_EVENT_ID = "keyboard_click",
	        UM_MENU_EVENT_ID = "menu_click",

	        UM_SWIPABLE_EVENT_ID = "swipable",
	        UM_CAMERA_ENTER = "camera_enter",
	        UM_HOMEPAGE_CAMERA = "homepage_camera",
	        UM_CAMERA_CAMERA = "camera_camera",
	        UM_COMPOSITION_TOPIC = "zuowen_topic",
	        UM_COMPOSITION_TOPIC_ARTICLE = "zuowen_topic_article",

	        UM_DETAIL_ALL = "detail_all",
	        UM_DETAIL_ALL_SUBJECT = "detail_all_subject",
	        UM_DETAIL_SHARE = "详情页-题目分享",

	        UM_RESULT_ALL = "result_all",
	        UM_RESULT_NUMBER_ALL = "result_number_all",

	        UM_DETAIL_BUTTON_ALL = "detail_button_all",
	        UM_HOMEPAGE_BUTTON_ALL = "homepage_button_all",
	        UM_SIDEBAR_BUTTON_ALL = "sidebar_button_all",
	        UM_ACCOUNT_CENTER_BUTTON_ALL = "account_center_button_all",

	        UM_CAMERA_ALL = "camera_all",
	        UM_CAMERA_PAGE_ALL = "camera_page_all",

	        UM_SEARCH_ALL = "search_all",
	        UM_SEARCH_ALL_WORDS = "search_all_words",
	        UM_SEARCH_ALL_GRADE = "search_all_grade",
	        UM_SEARCH_ALL_SUBJECT = "search_all_subject",
	        UM_SEARCH_BUTTON = "search_button",
	        UM_SEARCH_KEYBOARD = "search_keyboard",

	        UM_HOMEPAGE_BANNER = "homepage_banner",
	        UM_HOMEPAGE_PEAPERS = "homepage_peapers",
	        UM_HOMEPAGE_HISTORY = "homepage_history",
	        UM_HOMEPAGE_FAVO = "homepage_wrong",
	        UM_HOMEPAGE_COMPOSITION = "homepage_zuowen",
	        UM_HOMEPAGE_LEARN_CIRCLE = "homepage_leanrn_circle",
	        UM_HOMEPAGE_FAMOUS_TROOPS = "homepage_famous_troops",

	        UM_BUTTON_YILUN = "button_yilun",
	        UM_BUTTON_SHIGE = "button_shige",
	        UM_BUTTON_JIXU = "button_jixu",
	        UM_BUTTON_SHUOMING = "button_shuoming",
	        UM_BUTTON_HUATI = "button_huati",
	        UM_BUTTON_SUBJECT = "button_subject",
	        UM_BUTTON_QITA = "button_qita",

	        UM_ACCOUNT_LOGIN = "account_login",
	        UM_ACCOUNT_CAPTCHA = "account_captcha",
	        UM_ACCOUNT_CENTER = "account_center";
}
