/*
 * Gathers the fixed values the browser shares across classes: SharedPreferences keys and their
 * allowed values, option and context menu item IDs, intent action strings, the server base URL,
 * directory names and the event IDs sent with browse history. Nothing here holds state, and
 * classes read the constants directly. HPDialogPreference and HttpApi agree on a stored key or
 * value only because both name the same constant. Renaming a key string leaves values saved under
 * the old name unread, since readers look up only the new one.
 */
package info.valvito.webbrowser;

public class Define {
	/*-----------------------------------------------------------------------*/
	// Startup
	/*-----------------------------------------------------------------------*/
	public static final String PRE_STARTUP_HOME = "home";
	public static final String PRE_STARTUP_CONTINUE = "continue";

	// Status bar height per screen density
	public static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	public static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	public static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	public static final int XHIGH_DPI_STATUS_BAR_HEIGHT = 50;
	
	// Item types
	public static final int TYPE_BOOKMARK = 1;
	public static final int TYPE_NEWS = 2;
	public static final int TYPE_APP = 3;
	public static final int TYPE_VALVITO_MEMO = 4;
	public static final int TYPE_CAPTURE = 5;
	
	public static final int WINDOW_DEFAULT_TYPE_ID = 901;

	// Version of the request body format sent to the server
	public static final String TELEGRAM_FORMAT_VER = "1";

	/*-----------------------------------------------------------------------*/
	// Directories
	/*-----------------------------------------------------------------------*/
	public static final String ICON_DIR = "icons";
	public static final String CAPTURE_DIR = "capture";

	/*-----------------------------------------------------------------------*/
	// User agent
	/*-----------------------------------------------------------------------*/
	public static final String USER_AGENT_PC = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/28.0.1500.52 Safari/537.36";

	/*-----------------------------------------------------------------------*/
	// Preference keys and values
	/*-----------------------------------------------------------------------*/
	public static final String PRE_STARTUP_HP = "startup_hp";
	public static final String PRE_HOMEPAGE = "homepage";
	/**
	 * This one text is both the stored and the displayed value for the default home page.
	 * HPDialogPreference persists it when the default is chosen and treats any other stored value
	 * as a custom URL. HttpApi compares referers against it to spot navigation that starts from
	 * the home page.
	 */
	public static final String PRE_HOMEPAGE_VALVITO = "Valvito Home";
	public static final String PRE_HOMEPAGE_VALVITO_VALUE = "valvito";
	public static final String PRE_HOMEPAGE_ORIGINAL_VALUE = "custom";
	public static final String PRE_SEARCH_ENGINE = "search_engine";
	public static final String PRE_SEARCH_ENGINE_YAHOO = "yahoo";
	public static final String PRE_SEARCH_ENGINE_GOOGLE = "google";
	public static final String PRE_SEARCH_ENGINE_BING = "bing";

	public static final String PRE_USER_AGENT = "user_agent";
	public static final String PRE_STARTUP_SIZE = "startup_size";
	public static final String PRE_ACTIVITY_DISP_FLG = "activity_disp_flg";
	public static final String PRE_MIN_FLG = "min_flg";
	public static final String PRE_MINMAX_FLG = "minmax_flg";
	public static final String PRE_RIGHT_CORNER_FLG = "right_corner_flg";
	public static final String PRE_LAST_HOMEPAGE_TAB = "last_hp_tab";
	public static final String PRE_LAST_URL = "last_url";

	public static final String PRE_NOTICE_ID = "notice_id";
	/**
	 * HttpApi keeps the issued token under this key and skips a new token request while a usable
	 * one is stored.
	 */
	public static final String PRE_TOKEN = "token";
	/**
	 * Holds the referer most recently sent by postBrowseHistory. Events F2 and G0 send this stored
	 * value instead of the referer passed in, and so does A4 when no referer is given.
	 */
	public static final String PRE_REFERER = "referer";
	public static final String PRE_TURN_OFF = "turn_off";

	public static final String PRE_BOOKMARK_EDIT_DIALOG = "bookmark_dialog";
	public static final String PRE_LAST_NEWS_CATEGORY = "last_news_category";
	public static final String PRE_IMPORT_BOOKMARK = "import_bookmark";

	// Data clearing
	public static final String PRE_CLEAR_CACHE_FLG = "clear_cache_flg";
	public static final String PRE_CLEAR_COOKIE_FLG = "clear_cookie_flg";
	public static final String PRE_CLEAR_HISTORY_FLG = "clear_history_flg";

	// Theme
	public static final String PRE_THEME = "theme";
	public static final String PRE_THEME_NORMAL = "normal";
	public static final String PRE_THEME_DOG = "dog";
	public static final String PRE_THEME_CAT = "cat";
	public static final String PRE_HOMEPAGE_DISPLAY_FLAG = "homepage_display_flag";

	// User info
	public static final String PRE_USER_INFO_FLG = "user_info_flg";
	/**
	 * HttpApi.postPersonInfo sets this to true only after the server answers with a non-empty
	 * body.
	 */
	public static final String PRE_USER_INFO_SEND_FLG = "user_info_send_flg";
	public static final String PRE_USER_YEAR = "user_year";
	public static final String PRE_USER_SEX = "user_sex";

	/*-----------------------------------------------------------------------*/
	// URL edit box context menu IDs
	/*-----------------------------------------------------------------------*/
	public static final int URI_COPY_URL = 200;
	
	/**
	 * The menu item IDs in this class (100, 101, 200 to 204, 300, 400, 500, 801 to 813) do not
	 * collide with one another.
	 */
	public static final int URI_EDITBOX_PASTE = 201;
	public static final int URI_EDITBOX_PASTE_TO_GO = 202;
	
	public static final int URI_EDITBOX_SELECT_ALL = 203;
	
	public static final int URI_EDITBOX_COPY = 204;

	/*-----------------------------------------------------------------------*/
	// WebView context menu IDs
	/*-----------------------------------------------------------------------*/
	public static final int WEBVIEW_EDITTEXT_COPY = 300;
	public static final int WEBVIEW_ANCHOR_COPY = 400;

	public static final int MENU_NEW_BROWSER = 100;
	public static final int MENU_SHARE = 101;
	public static final int MENU_NEW_TAB = 500;

	/*-----------------------------------------------------------------------*/
	// Intent actions
	/*-----------------------------------------------------------------------*/
	public static final String ACTION_SHOW = "info.valvito.webbrowser.ACTION_SHOW_WINDOW";
	public static final String ACTION_INVISIBLE = "info.valvito.webbrowser.ACTION_INVISIBLE_WINDOW";
	/**
	 * IntentBrowserActivity puts this action on the service intent when the app it handed an
	 * intent to answers RESULT_CANCELED. The original intent travels in the "intent_data" extra.
	 */
	public static final String ACTION_RESTORE = "info.valvito.webbrowser.ACTION_RESTORE_WINDOW";

	/*-----------------------------------------------------------------------*/
	// Home page and server
	/*-----------------------------------------------------------------------*/
	public static final String HOMEPAGE_URL = "Valvito Home";
	
	/**
	 * HttpApi does not read this constant; it builds request URLs from its own copy of the same
	 * address, so changing one leaves the other as it was.
	 */
	public static final String BASE_URL = "http://browser-api.example";
	public static final int SERVER_API_VER = 2;

	/*-----------------------------------------------------------------------*/
	// Option menu IDs
	/*-----------------------------------------------------------------------*/
	public static final int SETTING_MENU_OPEN_BOOKMARK = 801;
	public static final int SETTING_MENU_ADD_BOOKMARK = 802;
	public static final int SETTING_MENU_SETTING = 804;
	public static final int SETTING_MENU_CLOSE_BROWSER = 805;
	public static final int SETTING_MENU_HISTORY_CLEAR = 806;
	public static final int SETTING_MENU_CACHE_CLEAR = 807;
	public static final int SETTING_MENU_COOKIE_CLEAR = 808;
	public static final int SETTING_MENU_VERSION = 809;
	public static final int SETTING_MENU_OPEN_HISTORY = 810;
	public static final int SETTING_MENU_SEARCH_STRING = 811;
	public static final int SETTING_MENU_NOTICE = 812;
	public static final int SETTING_MENU_CAPTURE = 813;

	/*-----------------------------------------------------------------------*/
	// Event IDs sent with the browse history
	/*-----------------------------------------------------------------------*/
	public static final String EVENT_ID_A1 = "A1";
	/**
	 * HttpApi.postBrowseHistory branches on a few of these. A2 and F1 send an empty referer, F2
	 * and G0 send the stored PRE_REFERER value, and A4 does so only when no referer is passed. F2
	 * also bypasses the send throttle, and the other IDs pass through unchanged.
	 */
	public static final String EVENT_ID_A2 = "A2";
	public static final String EVENT_ID_A3 = "A3";
	public static final String EVENT_ID_A4 = "A4";
	public static final String EVENT_ID_A5 = "A5";
	public static final String EVENT_ID_A6 = "A6";
	public static final String EVENT_ID_A7 = "A7";
	public static final String EVENT_ID_B0 = "B0";
	public static final String EVENT_ID_C0 = "C0";
	public static final String EVENT_ID_E1 = "E1";
	public static final String EVENT_ID_E2 = "E2";
	public static final String EVENT_ID_E3 = "E3";
	/**
	 * HttpApi starts with this event ID, so until setmEventId changes it, every browse history
	 * post goes out with an empty referer.
	 */
	public static final String EVENT_ID_F1 = "F1";
	public static final String EVENT_ID_F2 = "F2";
	public static final String EVENT_ID_G0 = "G0";
	public static final String EVENT_ID_H0 = "H0";
	public static final String EVENT_ID_H1 = "H1";

	// System chooser activity
	public static final String ACTIVITY_RESOLVER = "com.android.internal.app.ResolverActivity";
}
