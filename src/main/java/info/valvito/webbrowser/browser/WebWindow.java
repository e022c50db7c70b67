/*
 * Runs a floating browser window with a tab strip: the constructor inflates the layout into the
 * window controller, onCreate finds the views, rebuilds tabs and wires the buttons, and the
 * remaining methods move, resize, minimize, maximize and close the window. Each tab pairs a
 * WebView, tagged with a three-digit key, with its strip views in a TabInfo held by mTabMap in
 * insertion order; mWebView and mCurTag name the displayed tab and have to be switched together.
 * Navigation goes through goBrowsing, which records app-level history and then shows the built-in
 * home view, hands the link to another app, or loads a URL or a search. Tabs are saved to an
 * SQLite table and the window's position and size to shared preferences, and both are read back on
 * the next start. Event id strings kept in mHttpApi steer several restore and navigation branches.
 */
package info.valvito.webbrowser.browser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebView.PictureListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import info.valvito.webbrowser.AppUtil;
import info.valvito.webbrowser.BookmarkActivity;
import info.valvito.webbrowser.DatabaseHelper;
import info.valvito.webbrowser.Define;
import info.valvito.webbrowser.HttpApi;
import info.valvito.webbrowser.IntentBrowserActivity;
import info.valvito.webbrowser.R;
import info.valvito.webbrowser.Theme;
import info.valvito.webbrowser.WebViewActivity;
import info.valvito.webbrowser.menu.CaptureViewDialog;
import info.valvito.webbrowser.menu.NoticeDialog;
import info.valvito.webbrowser.menu.SettingMenuDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Window-level work such as reading and updating layout params, window flags, showing, hiding and
 * finishing is delegated to the inherited mControl; mContext and mIniSettings are also inherited
 * and are used throughout.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WebWindow extends BaseWindow implements Serializable {

    public static final String TAG = "WebWindow";
    public static final int WEBVIEW_IMAGE_SAVE = 500;

    private static final long serialVersionUID = 212993500286484664L;
    /**
     * Set in the constructor and cleared at the end of onDestroy, so getInstance returns null
     * before the first window is built and after it is destroyed.
     */
    private static WebWindow sWebWindow;
    static final int INTENT_BROWSER = 0;
    /**
     * Shared params for the full-screen custom view: they fill mCustomViewContainer in both
     * directions and centre the child.
     */
    static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER);

    /**
     * Alias of this, set in the constructor, so the anonymous listeners and menu handlers can call
     * back into the window.
     */
    private WebWindow mWebWindow;
    private final boolean DEBUG = false;
    public ImageView mBackground;
    private WebView mWebView;
    private Button mCloseBtn;
    private Button mMiniBtn;
    private Button mMaxBtn;
    private ImageView mResizeBtn;
    private Button mBackBtn;
    private Button mForwardBtn;
    private Button mHomeBtn;
    private View mReloadBtn;
    private WCClient mChromeClient;
    private WVClient mWebClient;
    private Button mMenuBtn;
    private EditText mUriEditText;
    private ImageView mWebImageView;
    private TextView mWebTitleView;
    private RelativeLayout mContent;
    /**
     * Non-null exactly while a custom view from showCustomView is on screen; isShownCustomView
     * tests this field, and hideCustomView clears it together with the callback.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private ProgressBar mProgressBar;
    private ProgressBar mProgressCircle;
    private View mAddBookmarkBtn;
    private View mBookmarksBtn;
    private View mBottomBar;
    private ViewGroup mOverlapContentContainer;
    private RelativeLayout mTopBar;
    private Bitmap mVideoPoster;
    private View mVideoProgressView;
    private ViewGroup mWebViewContainer;
    private ViewGroup mCustomViewContainer;
    private ViewGroup mWebViewWrap;

    private Bitmap S_DEF_ICON = null;

    private Handler mHandler = new Handler();

    /**
     * Mirrors whether FLAG_NOT_FOCUSABLE is currently cleared; setWindowFocusable compares against
     * it so the flag is changed only on a real transition.
     */
    private boolean mIsFocusable = false;
    /**
     * mIsMax tells the max button which way to toggle; setWindowPos and setContentSize reset it
     * whenever the window is moved or resized.
     */
    private boolean mIsMax;
    /**
     * Position and size from before the last move, resize or shrink, used by the max button to
     * restore the window and by smallWindow and showAlpha as the slide distance.
     */
    private int mBeforeX;
    private int mBeforeY;
    private int mBeforeWidth;
    private int mBeforeHeight;
    /**
     * Cleared by stopPage; goBack, goForward, dispatchKeyEvent and the reload button branch on it
     * to stop loading instead of navigating.
     */
    private boolean mIsLoading = false;
    private Toast mToast;


    private final PictureListener mPictureListener = new PictureListener() {

        @Override
        public void onNewPicture(WebView view, Picture picture) {
        }
    };
    /**
     * Last icon applied; setWebIcon compares by reference so the same bitmap is not pushed to the
     * icon view twice in a row.
     */
    private Bitmap mWebIcon = null;
    private String mWebTitle = "";
    private View mGoBtn;

    /**
     * App-level history shared across tabs, created in onCreate before any tab exists; goBack and
     * goForward consult it before falling back to the WebView's own history.
     */
    private WebHistory mWebHistory;

    /**
     * Preference key; when it is true, setWebViewSettings gives the WebView a desktop user agent.
     */
    private static final String USER_AGENT_PREF = "user_agent";

    /**
     * Divisors for the default window size: on a 1080 x 1920 portrait screen createWindow gives
     * 1080 / 1.3 = 830 px wide and 1920 / 1.5 = 1280 px high.
     */
    final static double INIT_W_RATIO = 1.3;
    final static double INIT_H_RATIO = 1.5;


    private FrameLayout mFrameLayout;

    DatabaseHelper mHelper;

    /**
     * Status bar heights in pixels for each density bucket, chosen by the switch in maxWindow.
     */
    int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
    int XHIGH_DPI_STATUS_BAR_HEIGHT = 50;


    /**
     * Read once in the constructor; adjustTabWidth divides this value, so the tab width follows
     * the width the display had when the window was built.
     */
    private int mDisplayWidth;
    /**
     * Tabs keyed by their three-digit tag. A LinkedHashMap keeps insertion order, which matches
     * the left-to-right order of the strip, the order storeTabView numbers rows and the order the
     * close listener uses to pick a neighbour.
     */
    private LinkedHashMap<String, TabInfo> mTabMap = new LinkedHashMap<String, TabInfo>();
    /**
     * Last number handed out by getTabID; restoreTabView raises it to the highest restored id, and
     * callers step it back when addTab refuses a new tab.
     */
    private int mTabID = 0;
    /**
     * While mRestoreFlag is set, setUrlBoxText counts its calls in mRestoreCount instead of
     * writing the URL box, and writes mDefaultUrl once the count reaches the tab count.
     */
    private boolean mRestoreFlag = false;
    private int mRestoreCount = 0;
    /**
     * Tag of the displayed tab; it is empty until the first tab exists, and restoreTabView reads a
     * non-empty value as tabs being already present.
     */
    private String mCurTag = "";
    /**
     * Set when the extra tab for event A2 is added during restore, so setUrlBoxText counts one
     * more call before it ends restore mode.
     */
    private boolean mA2SuccessFlag = false;
    /**
     * True while the displayed tab shows the home view; goBrowsing reads it to set the tab's clear
     * flag when that tab leaves the home view.
     */
    private boolean mHomepageFlag = false;
    private View mHomepageView;
    private Homepage mHomepage;
    /**
     * URL written to the URL box at the end of a restore; loadUrlBySearch also stores the last
     * search URL here.
     */
    private String mDefaultUrl;
    /**
     * Set by goBack and goForward just before goBrowsing, so that navigation does not add the URL
     * to history a second time; goBrowsing clears it on the next call.
     */
    private boolean mBackForwardFlag = false;

    /**
     * Besides the network calls, it holds the current event id string, which restoreTabView,
     * goBrowsing and loadUrlBySearch read to choose branches.
     */
    public HttpApi mHttpApi;
    private CookieSyncManager manager;

    /**
     * displayTab has to run first, because it switches mCurTag and mWebView to the tapped tab;
     * history is then pointed at that tab and the back and forward buttons are refreshed.
     */
    private OnClickListener mTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            displayTab(view);
            mWebHistory.setCurrentTab(mCurTag, mWebView);
            setHistoryIcon();
        }
    };

    /**
     * Closes the tab whose close icon was tapped: it removes the strip entry, detaches and
     * destroys that tab's WebView, makes a neighbouring tab current and restyles the strip.
     */
    private OnClickListener mTabCloseClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            // The close icon sits two layouts deep inside the tab's FrameLayout, and that frame's
            // tag is the tab's key in mTabMap.
            LinearLayout parentLayout = (LinearLayout) (view.getParent());
            FrameLayout grandLayout = (FrameLayout) (parentLayout.getParent());
            String tag = (String) grandLayout.getTag();

            // The strip entry is taken out first; the tab's map entry stays until the neighbour
            // has been chosen below.
            LinearLayout root = (LinearLayout) grandLayout.getParent();
            root.removeView(grandLayout);

            // The WebView is destroyed after being detached; the tab's home view, if one was
            // built, is only detached.
            TabInfo tabInfo = mTabMap.get(tag);
            View web = tabInfo.getView();
            FrameLayout webParent = (FrameLayout) web.getParent();
            webParent.removeView(web);
            ((WebView) web).destroy();

            View home = tabInfo.getHomeView();
            if (home != null) {
                FrameLayout homeParent = (FrameLayout) home.getParent();
                homeParent.removeView(home);
            }

            // The keys are copied into a list so the neighbour can be fetched by position; the
            // closed tab is still in the map, so positions match the strip before removal.
            ArrayList<String> list = new ArrayList<String>();
            Set<String> keySet = mTabMap.keySet();
            for (String key : keySet) {
                list.add(key);
            }
            // Finds the position of the closed tab in map order by counting keys until its tag is
            // met.
            int index = 0;

            for (String key : keySet) {
                if (key.equals(grandLayout.getTag())) {
                    break;
                }
                index++;
            }

            // Picks the tab to the left, or the tab to the right when the first one is closed:
            // with keys 001, 002, 003, closing 002 (index 1) selects 001 and closing 001 (index 0)
            // selects 002. This relies on controlCloseIcon hiding the close icon when only one tab
            // is left.
            if (index != 0) {
                mCurTag = list.get(index - 1);
            } else {
                mCurTag = list.get(index + 1);
            }

            TabInfo tab = mTabMap.get(mCurTag);

            // Removed only after the neighbour lookup, because the lookup walks the map's key
            // order.
            mTabMap.remove(tag);

            adjustTabWidth();

            // mWebView is switched to the neighbour before anything is shown; its home view is
            // shown when its URL is the home marker string, otherwise its WebView.
            String url = tab.getUrl();
            mWebView = (WebView) tab.getView();
            if (url.equals("Valvito Home")) {
                View currentHome = tab.getHomeView();
                currentHome.setVisibility(View.VISIBLE);
            } else {
                mWebView.setVisibility(View.VISIBLE);
            }
            setUrlBoxText(tab.getUrl());

            // Walks up from the neighbour's icon view (icon, its LinearLayout, the outer
            // LinearLayout) to the tab's FrameLayout, the view the strip styling methods expect.
            ImageView icon = tab.getIconView();
            LinearLayout p = (LinearLayout) (icon.getParent());
            LinearLayout g = (LinearLayout) (p.getParent());
            FrameLayout rootFrame = (FrameLayout) (g.getParent());
            controlCloseIcon(rootFrame);
            controlBackground(rootFrame);

            mWebHistory.setCurrentTab(mCurTag, mWebView);
            setHistoryIcon();
        }
    };


    /**
     * Builds the long-press menu from the WebView's hit test: edit fields, links and images get
     * type-specific items, and the back, forward and capture items are added after them on every
     * path.
     */
    private View.OnCreateContextMenuListener mWebContextMenuListener = new View.OnCreateContextMenuListener() {
        private ContextMenu mLongClickMenu;

        @SuppressLint("NewApi")
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

            mLongClickMenu = menu;
            WebView.HitTestResult hr = getmWebView().getHitTestResult();
            final String str = hr.getExtra();
            int type = hr.getType();
            // An unknown hit type only shows a toast; the menu still receives the common items at
            // the end.
            if (type == HitTestResult.UNKNOWN_TYPE) {

                Toast.makeText(mContext, mContext.getString(R.string.text_copy_alert), Toast.LENGTH_LONG).show();

            }
            if (type == HitTestResult.EDIT_TEXT_TYPE) {


                // The clipboard text is read once when the menu is built, not when an item is
                // chosen.
                ClipboardManager cm = (ClipboardManager) getmContext().getSystemService(Context.CLIPBOARD_SERVICE);
                final CharSequence cs = cm.getText();

                menu.setHeaderTitle(mContext.getString(R.string.text_edit));
                if (!TextUtils.isEmpty(str)) {
                    menu.add(Menu.NONE, 300, Menu.NONE, mContext.getString(R.string.paste))
                            .setOnMenuItemClickListener(new OnMenuItemClickListener() {

                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    cs.toString();
                                    return true;
                                }
                            });

                }
                if (!TextUtils.isEmpty(cs)) {
                    menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "").setOnMenuItemClickListener(new OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            cs.toString();
                            return true;
                        }
                    });
                }

            } else if (!TextUtils.isEmpty(str)) {

                // The remaining hit types need a non-empty extra, which holds the link or image
                // URL; it is captured as final for the item listeners.
                Uri uri = Uri.parse(str);

                if (type == HitTestResult.SRC_ANCHOR_TYPE) {

                    menu.setHeaderTitle(mContext.getString(R.string.link) + str);

                    menu.add(Menu.NONE, Define.MENU_NEW_TAB, Menu.NONE, mContext.getString(R.string.open_new_tab))
                            .setOnMenuItemClickListener(new OnMenuItemClickListener() {

                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // A new tag is reserved before addTab; if addTab refuses at
                                    // the tab limit, the id counter and mCurTag are rolled back.
                                    // The new tab takes its referer from the tab the link was
                                    // found in.
                                    String current = mCurTag;
                                    mCurTag = getTabID();

                                    if (addTab(mCurTag, current, str, mTabMap.get(current).getReferer())) {

                                        // The new-tab event id is set before goBrowsing, whose
                                        // video-link branch reads it.
                                        mHttpApi.setmEventId("A7");
                                        goBrowsing(str);
                                    } else {
                                        mTabID--;
                                        mCurTag = current;
                                    }
                                    return true;
                                }
                            });

                    // The item carries a VIEW intent for the link; ImplicitIntentClick redirects
                    // it to IntentBrowserActivity and then shrinks this window.
                    MenuItem itemWeb = menu.add(Menu.NONE, Define.MENU_NEW_BROWSER, Menu.NONE, mContext.getString(R.string.open_other_browser));
                    itemWeb.setOnMenuItemClickListener(new ImplicitIntentClick());
                    Intent intentWeb = new Intent(Intent.ACTION_VIEW, uri);
                    itemWeb.setIntent(intentWeb);

                    menu.add(Menu.NONE, 200, Menu.NONE, mContext.getString(R.string.link_copy))
                            .setOnMenuItemClickListener(new OnMenuItemClickListener() {

                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    ClipboardManager cm = (ClipboardManager) getmContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    cm.setText(str);

                                    return true;
                                }
                            });

                }
                if (type == HitTestResult.IMAGE_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    menu.setHeaderTitle(mContext.getString(R.string.image_link) + str);
                    final SrcImageAnchorClick etcBrowser = new SrcImageAnchorClick(true);

                    // requestFocusNodeHref answers through the message later, putting the link
                    // under the "url" key; until it arrives etcBrowser.url is null and taps on
                    // that item do nothing.
                    getmWebView().requestFocusNodeHref(
                            new Handler() {
                                @Override
                                public void handleMessage(Message message) {
                                    etcBrowser.url = message.getData().getString("url");
                                }

                            }.obtainMessage()
                    );

                    menu.add(Menu.NONE, Menu.NONE, Menu.NONE, mContext.getString(R.string.link_other_browser)).setOnMenuItemClickListener(etcBrowser);

                    // The save-image item is added only on Gingerbread and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, mContext.getString(R.string.save_image)).setOnMenuItemClickListener(new ImageDownloader(mContext, str, null));
                    }
                    // Opening the image loads its URL in the current tab through goBrowsing, so it
                    // is recorded in history.
                    menu.add(Menu.NONE, Menu.NONE, Menu.NONE, mContext.getString(R.string.open_image)).setOnMenuItemClickListener(new OpenLoadClick(str));


                }
            }
            // Common items; 901 to 903 are fixed ids, and back and forward go through the same
            // goBack and goForward as the toolbar buttons.
            menu.add(Menu.NONE, 901, Menu.NONE, mContext.getString(R.string.back)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    mWebWindow.goBack();
                    return true;
                }
            });
            menu.add(Menu.NONE, 902, Menu.NONE, mContext.getString(R.string.forward)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    mWebWindow.goForward();
                    return true;
                }
            });
            menu.add(Menu.NONE, 903, Menu.NONE, mContext.getString(R.string.capture)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    capture();
                    return true;
                }
            });
        }
    };

    /**
     * Builds the API helper and requests its token, starts cookie syncing, registers the instance,
     * starts the notice check, then inflates the main layout into the controller. No tab exists
     * yet; onCreate has to run next to find the views and create the tabs.
     */
    public WebWindow(WebBrowserControl control, Context context, int wId, InitSettings settings) {
        super(control, context, wId, settings);
        mContext = context;
        mHttpApi = new HttpApi(mContext);
        mHttpApi.getToken();


        CookieSyncManager.createInstance(mContext);
        manager = CookieSyncManager.getInstance();
        manager.startSync();

        mWebWindow = this;
        sWebWindow = this;

        // Called after mWebWindow is set, since the notice dialog is given that reference.
        checkNotice(false, null);

        mHelper = new DatabaseHelper(mContext);
        mFrameLayout = (FrameLayout) mControl.getLayoutInflater().inflate(R.layout.activity_main2, null);

        mControl.setContentView(mFrameLayout);
        mWebViewContainer = (ViewGroup) findViewById(R.id.web_area);
        // The custom-view container is added last, so it is stacked above the inflated layout
        // inside mFrameLayout.
        mCustomViewContainer = new FrameLayout(mContext);
        mFrameLayout.addView(mCustomViewContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Display.getWidth gives the width in pixels for the current rotation; it is stored only
        // here.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        mDisplayWidth = disp.getWidth();

    }

    private void dumpTabInfo() {

        Log.d("WebViewActivity", "--------------dump tab start---------------");
        Set<String> keySet = mTabMap.keySet();
        for (String key : keySet) {
            TabInfo tab = mTabMap.get(key);
            Log.d(TAG, "key = " + key);
            Log.d(TAG, "url = " + tab.getUrl());
            Log.d(TAG, "referer = " + tab.getReferer());
            Log.d(TAG, "view = " + tab.getView());
            Log.d(TAG, "icon view = " + tab.getIconView());
            Log.d(TAG, "title view = " + tab.getTitleView());
            Log.d(TAG, "--------------");

        }
        Log.d("WebViewActivity", "--------------dump tab end---------------");
    }

    /**
     * Advances mTabID and returns it zero-padded to three digits: 7 gives "007", 42 gives "042",
     * 123 gives "123". The result serves as the map key, the WebView tag and the tabtable id.
     */
    public String getTabID() {
        String s = "001";
        mTabID++;
        // When the counter reaches 1000 it wraps to 1 and "001" is returned, so tags never exceed
        // three digits.
        if (mTabID == 1000) {
            mTabID = 1;
            return s;
        }
        String tmp = String.valueOf(mTabID);

        switch (tmp.length()) {
            case 1:
                s = "00" + tmp;
                break;
            case 2:
                s = "0" + tmp;
                break;
            case 3:
                s = tmp;
                break;
        }
        return s;
    }

    // loopj 1.4.4 holds a response handler only weakly until its callback runs
    private AsyncHttpResponseHandler mNoticeHandler;

    /**
     * Runs only under the Japanese default locale: it fetches the notice page asynchronously and,
     * on success, shows NoticeDialog with the page body plus the recheck flag and referer;
     * failures are ignored.
     */
    public void checkNotice(final boolean recheck, final String referer) {

        if (Locale.JAPAN.equals(Locale.getDefault())) {

            String api = "http://notice.example/new.html";
            AsyncHttpClient client = new AsyncHttpClient();

            client.get(api, mNoticeHandler = new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(final String response) {
                    NoticeDialog preDialog = new NoticeDialog(mContext, null, mWebWindow, response, recheck, referer);
                    preDialog.showAuto();
                }

                @Override
                public void onFailure(Throwable error, String response) {
                }
            });
        }
    }

    private static final Uri _toUri(final String text) {
        Uri uri = null;
        try {
            uri = Uri.parse(text);
        } catch (final Exception ex) {
        }
        return uri;
    }

    private void closeVideoWindow() {
    }

    /**
     * Stops the home view's news, saves tabs, ends the history object, then fades the top bar over
     * 300 ms and finishes the controller only when the fade ends, so the window stays visible
     * during the animation.
     */
    public void closeWindow(boolean changed) {

        if (mHomepage != null) {
            mHomepage.stopNews();
        }

        // Passing true forces the save even when the startup preference does not keep tabs.
        storeTabView(changed);

        if (mWebHistory != null) {
            mWebHistory.finalize();
        }
        AlphaAnimation alpha = new AlphaAnimation(1, 0);

        alpha.setDuration(300);
        alpha.setFillAfter(true);
        alpha.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                mControl.finish();
            }
        });

        mTopBar.startAnimation(alpha);
    }

    /**
     * Places and sizes the window, then builds one tab: a new WebView tagged with the key, a
     * TabInfo bound to the strip views in tabLayout, and fresh view and chrome clients for that
     * tab.
     */
    private void createWindow(String tag, FrameLayout tabLayout, String url, String referer) {
        DisplayMetrics metrics = getmContext().getResources().getDisplayMetrics();
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        final WindowManager.LayoutParams params = mControl.getWindowParams();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // The default position is about a third across and down: with a width of 1080, (1080 / 3)
        // - 0.5 + random in [0, 1) truncates to 359 or 360.
        params.x = (int) ((w / 3) - 0.5 + Math.random());
        params.y = (int) ((h / 3) - 0.5 + Math.random());
        params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        params.dimAmount = 0;

        // Landscape uses half the width instead: a 1920 x 1080 screen gives 960 wide and 1080 /
        // 1.5 = 720 high.
        int width = (int) (w / INIT_W_RATIO);
        int height = (int) (h / INIT_H_RATIO);

        if (w > h) {
            width = w / 2;
            height = (int) (h / INIT_H_RATIO);
        }

        SharedPreferences pref = AppUtil.getSharedPreferences(mContext);

        // Saved position and size, when present, replace the computed defaults.
        params.x = pref.getInt("x", params.x);
        params.y = pref.getInt("y", params.y);
        width = pref.getInt("w", width);
        height = pref.getInt("h", height);

        // mBeforeX and mBeforeY keep this position; setContentSize then replaces mBeforeWidth and
        // mBeforeHeight with the content layout's previous size.
        mControl.updateWindowParams(params);
        mBeforeX = params.x;
        mBeforeY = params.y;
        mBeforeWidth = params.width;
        mBeforeHeight = params.height;
        setContentSize(width, height, true);
        // After this call mWebView is the new tab's WebView, and the rest of the method binds it
        // to the new TabInfo.
        initWebView(tag);

        // The TabInfo holds the strip's icon, spinner and title views, so the clients can update
        // this tab even when another tab is displayed.
        TabInfo tab = new TabInfo();
        tab.setView(mWebView);

        ImageView icon = (ImageView) tabLayout.findViewById(R.id.icon_image);
        tab.setIconView(icon);
        ProgressBar progress = (ProgressBar) tabLayout.findViewById(R.id.loading_progress);
        tab.setProgressBar(progress);
        TextView text = (TextView) tabLayout.findViewById(R.id.title_text);
        tab.setTitleView(text);

        tab.setUrl(url);
        tab.setReferer(referer);
        mTabMap.put(tag, tab);

        // The frame's tag is the key that the click and close listeners read back.
        tabLayout.setTag(tag);
        this.controlTabView(tabLayout);

        tabLayout.setOnClickListener(mTabClickListener);
        ImageView close = (ImageView) tabLayout.findViewById(R.id.tab_close);
        close.setOnClickListener(mTabCloseClickListener);

        // initWebView already added the WebView to a parent; ViewGroup.addView throws for a child
        // that still has one, so it is detached before being added to web_area.
        FrameLayout layout = (FrameLayout) findViewById(R.id.web_area);
        ViewGroup parent = (ViewGroup) mWebView.getParent();
        if (parent != null) {
            parent.removeView(mWebView);
        }
        layout.addView(mWebView);
        // Both clients are created per tab and given its TabInfo, so their callbacks reach this
        // tab's icon, title and progress views.
        mWebClient = new WVClient(this);
        mWebClient.setTabInfo(tag, tab);
        mWebView.setWebViewClient(mWebClient);

        mChromeClient = new WCClient(this);
        mChromeClient.setTabInfo(tab);

        mWebView.setWebChromeClient(mChromeClient);


        // Opens the favicon database in the app's private "icons" directory.
        WebIconDatabase.getInstance().open(mContext.getDir("icons", Context.MODE_PRIVATE).getPath());

    }

    /**
     * Looks up the window's views and applies the theme; it has to run before restoreTabView and
     * setListener, which use these fields.
     */
    protected void setParts() {
        // mContent and mTopBar are the same base_layout view, so resizing and the window
        // animations act on the whole window body.
        setmContent((RelativeLayout) findViewById(R.id.base_layout));
        setmProgressBar((ProgressBar) findViewById(R.id.bar));

        mTopBar = (RelativeLayout) findViewById(R.id.base_layout);
        mCloseBtn = (Button) findViewById(R.id.close_button);
        mMenuBtn = (Button) findViewById(R.id.setting_button);
        mMiniBtn = (Button) findViewById(R.id.minimization_button);
        mMaxBtn = (Button) findViewById(R.id.maximization_button);
        mResizeBtn = (ImageView) findViewById(R.id.scale_image);

        mBackBtn = (Button) findViewById(R.id.back_button);
        mForwardBtn = (Button) findViewById(R.id.forward_button);
        mHomeBtn = (Button) findViewById(R.id.home_button);
        setmReloadBtn(findViewById(R.id.reload_button));
        setmUriEditText((EditText) findViewById(R.id.url_edit));
        setmWebImageView((ImageView) findViewById(R.id.icon_image));
        mWebTitleView = (TextView) findViewById(R.id.title_text);

        setmProgressCircle((ProgressBar) findViewById(R.id.loading_progress));
        mBackground = (ImageView) findViewById(R.id.background);

        Theme.setTheme(false, mContext, mCloseBtn, mMiniBtn, mMaxBtn, mMenuBtn, mHomeBtn, mForwardBtn, mBackBtn, mResizeBtn, mBackground);

        // Back and forward stay hidden until setHistoryIcon finds history in that direction.
        mBackBtn.setVisibility(View.INVISIBLE);
        mForwardBtn.setVisibility(View.INVISIBLE);

        // The corner icon area starts hidden and empty; smallWindow fills and shows it.
        LinearLayout layout = (LinearLayout) mWebWindow.findViewById(R.id.icon_area);
        ImageView smallIcon = (ImageView) mFrameLayout.findViewById(R.id.small_icon);
        smallIcon.setImageBitmap(null);
        layout.setVisibility(View.GONE);

        // smallWindow sets this top margin to zero when it shows the corner icon.
        LinearLayout layout2 = (LinearLayout) mWebWindow.findViewById(R.id.window_top);
        ViewGroup.LayoutParams param = layout2.getLayoutParams();
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) param;
        margin.setMargins(0, AppUtil.convertDpToPx(mContext, 13), 0, 0);
        layout2.setLayoutParams(margin);

    }

    /**
     * Rewrites tabtable when the startup preference is "continue" or when changed is true: all
     * rows are deleted, then one row per tab is inserted in map order with number 1, 2, 3 and so
     * on.
     */
    public void storeTabView(boolean changed) {

        SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
        String startup = pref.getString("startup_hp", "continue");

        if (startup.equals("continue") || changed) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            db.delete("tabtable", null, null);

            int i = 1;
            Set<String> keySet = mTabMap.keySet();
            for (String key : keySet) {
                TabInfo tab = mTabMap.get(key);

                ContentValues values = new ContentValues();
                values.put("tabid", key);

                String url = tab.getUrl();
                values.put("url", url);

                String referer = tab.getReferer();
                // The referer column is written only when it differs from the URL; otherwise it is
                // left out of the row.
                if (!url.equals(referer)) {

                    values.put("referer", tab.getReferer());
                }
                // Compared by reference: each view's tag object is the key String given to
                // initWebView, so only the displayed tab's row gets flag 1.
                String curTag = (String) mWebView.getTag();
                String tag = (String) tab.getView().getTag();
                if (curTag == tag) {
                    values.put("flag", 1);
                }
                values.put("number", i++);

                db.insert("tabtable", null, values);
            }
            db.close();
        }
    }

    /**
     * Either rebuilds the saved tabs from tabtable or opens a single tab for lastUrl, then shows
     * the right tab and URL.
     */
    @SuppressLint("NewApi")
    private void restoreTabView(String lastUrl, boolean restore) {

        SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
        String startup = pref.getString("startup_hp", "continue");
        boolean startupFlag = false;
        SQLiteDatabase db = mHelper.getWritableDatabase();

        String query = "select * from tabtable order by number";

        Cursor c = db.rawQuery(query, null);
        int rowcount = c.getCount();

        // Tabs are restored when rows exist and startup is "continue", when the event is G0, or
        // when restore is true, but not when a tab is already current. With G0 or restore and no
        // rows the loop runs zero times.
        if (rowcount != 0) {
            if (startup.equals("continue")) {
                startupFlag = true;
            }
        }

        if (mHttpApi.getmEventId().equals("G0")) {
            startupFlag = true;
        }

        if (restore) {
            startupFlag = true;
        }

        if (!mCurTag.equals("")) {
            startupFlag = false;
        }

        if (startupFlag) {

            // Switches setUrlBoxText into counting mode for the duration of the restore.
            mRestoreFlag = true;
            int tabid = 1;
            int idx = 0;
            c.moveToFirst();
            String preTag = null;
            for (int i = 0; i < rowcount; i++) {

                // Columns are read by position in the table's column order: the tab id, URL,
                // referer and the current-tab flag.
                String id = c.getString(1);
                String url = c.getString(2);

                String referer = c.getString(3);

                int cur = c.getInt(5);
                // The flagged row becomes current, except under event A2, where the new tab for
                // lastUrl opened below takes over.
                if (cur == 1 && !mHttpApi.getmEventId().equals("A2")) {
                    mCurTag = id;
                    idx = i;
                }

                // Each row is added with the previous row's id as preTag, which hides the previous
                // tab; the last added tab stays on screen until displayTab runs.
                addTab(id, preTag, url, referer);
                preTag = id;
                // Keeps the highest id so later tags continue above it: ids 001, 005 and 003 leave
                // mTabID at 5, and the next getTabID gives "006".
                if (tabid <= Integer.parseInt(id)) {
                    tabid = Integer.parseInt(id);
                }
                goBrowsing(url);
                c.moveToNext();
            }

            c.close();
            db.close();
            mTabID = tabid;

            // When no row carried the flag, mCurTag is still empty, tab is null and the last added
            // tab stays displayed.
            TabInfo tab = mTabMap.get(mCurTag);

            if (tab != null) {

                mDefaultUrl = tab.getUrl();
                ImageView icon = tab.getIconView();
                // Walks up from the icon to the tab's FrameLayout, the view displayTab expects.
                LinearLayout parent = (LinearLayout) icon.getParent();
                LinearLayout grand = (LinearLayout) parent.getParent();
                FrameLayout root = (FrameLayout) grand.getParent();
                displayTab(root);
                mWebHistory.setCurrentTab(mCurTag, mWebView);
                setHistoryIcon();
            }

            // Under A2 one more tab is opened for lastUrl after the restored ones; on success
            // mA2SuccessFlag tells setUrlBoxText to count it.
            if (mHttpApi.getmEventId().equals("A2")) {

                String current = mCurTag;
                mCurTag = getTabID();


                if (addTab(mCurTag, current, lastUrl, null)) {

                    mA2SuccessFlag = true;
                    goBrowsing(lastUrl);
                } else {
                    mTabID--;
                    mCurTag = current;
                }
            } else {

                // Otherwise the strip is scrolled so the current tab is in view: a width of 308
                // and index 3 scroll to 924 px. It is posted so it runs after the new tabs are
                // laid out.
                final int width = adjustTabWidth();
                final int index = idx;
                final HorizontalScrollView scroll = (HorizontalScrollView) findViewById(R.id.tab_scroll);

                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.scrollTo(width * index, 0);
                    }
                });
            }
        } else {
            // Fresh start: a single new tab loads lastUrl.
            mCurTag = getTabID();
            addTab(mCurTag, null, lastUrl, null);
            goBrowsing(lastUrl);
            c.close();
            db.close();
        }
    }

    /**
     * Adds a strip tab and a new WebView, makes it current and returns true, or refuses with a
     * toast and returns false once eight tabs exist; callers then undo their getTabID.
     */
    public boolean addTab(String tag, String preTag, String url, String referer) {

        if (mTabMap.size() >= 8) {
            Toast.makeText(mContext, mContext.getString(R.string.tab_limit), Toast.LENGTH_LONG).show();
            return false;

        } else {

            LinearLayout tabLayout = (LinearLayout) findViewById(R.id.add_tab_area);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FrameLayout eachTab = (FrameLayout) inflater.inflate(R.layout.tab_add, null);

            // Each strip tab gets the width from adjustTabWidth and wraps its content vertically.
            int width = adjustTabWidth();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            eachTab.setLayoutParams(params);
            tabLayout.addView(eachTab);

            // The displayed tab is hidden, including its home view when preTag's tab is on the
            // home marker; mWebView is nulled because createWindow sets the new one.
            if (mWebView != null) {
                mWebView.setVisibility(View.GONE);
                mWebView = null;
                if (preTag != null) {

                    TabInfo preTab = mTabMap.get(preTag);
                    if (preTab != null) {
                        if (preTab.getUrl().equals("Valvito Home")) {
                            View preHome = preTab.getHomeView();
                            preHome.setVisibility(View.GONE);
                        }
                    }

                }

            }

            createWindow(tag, eachTab, url, referer);
            // Posted so the scroll to the right end runs after the new strip tab has been laid
            // out.
            final HorizontalScrollView scroll = (HorizontalScrollView) findViewById(R.id.tab_scroll);

            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            });

            // History is pointed at the new tab before the caller navigates in it.
            mWebHistory.setCurrentTab(tag, mWebView);
            setHistoryIcon();
            return true;
        }
    }

    /**
     * Hides the current tab's content, either its WebView or its home view depending on its URL,
     * then makes the tapped tab current and shows its content. mWebView must still point at the
     * old tab when this runs, because the old tab is found by mWebView's tag.
     */
    private void displayTab(View view) {

        TabInfo currentTab = mTabMap.get(mWebView.getTag());
        View currentHome = currentTab.getHomeView();

        if (!currentTab.getUrl().equals("Valvito Home")) {
            mWebView.setVisibility(View.GONE);
        } else {
            currentHome.setVisibility(View.GONE);
        }

        mCurTag = (String) view.getTag();
        TabInfo tab = mTabMap.get(mCurTag);
        View home = tab.getHomeView();

        mWebView = (WebView) tab.getView();
        if (!tab.getUrl().equals("Valvito Home")) {
            mWebView.setVisibility(View.VISIBLE);
        } else {
            home.setVisibility(View.VISIBLE);
        }

        // During a restore this call is counted instead of writing the URL box.
        setUrlBoxText(tab.getUrl());

        this.controlTabView((FrameLayout) view);

    }

    /**
     * Portrait fits three and a half tabs across and landscape six: with 1080 px stored, portrait
     * gives (int) 308.57 = 308 and landscape 180. The orientation is read now, but the width is
     * the one stored in the constructor.
     */
    private int adjustTabWidth() {
        Configuration config = mContext.getResources().getConfiguration();
        int width;
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = (int) (mDisplayWidth / 3.5);
        } else {
            width = mDisplayWidth / 6;
        }
        return width;
    }

    /**
     * Applies the three strip styling passes with current as the selected tab.
     */
    private void controlTabView(FrameLayout current) {
        this.controlBackground(current);
        this.controlCloseIcon(current);
        this.controlTabText(current);
    }

    /**
     * Every strip tab gets the tab drawable, then current's background is cleared, so the selected
     * tab stands apart from the rest.
     */
    private void controlBackground(FrameLayout current) {
        LinearLayout area = (LinearLayout) findViewById(R.id.add_tab_area);
        int c = area.getChildCount();

        for (int i = 0; i < c; i++) {
            FrameLayout view = (FrameLayout) area.getChildAt(i);
            view.setBackgroundResource(R.drawable.tab);

        }
        current.setBackgroundDrawable(null);

    }

    /**
     * Hides every close icon, then shows current's unless only one tab exists, so the last tab
     * cannot be closed.
     */
    private void controlCloseIcon(FrameLayout current) {
        LinearLayout area = (LinearLayout) findViewById(R.id.add_tab_area);
        int c = area.getChildCount();

        for (int i = 0; i < c; i++) {
            FrameLayout view = (FrameLayout) area.getChildAt(i);
            ImageView child = (ImageView) view.findViewById(R.id.tab_close);
            child.setVisibility(View.GONE);
        }

        if (mTabMap.size() != 1) {
            ImageView child = (ImageView) current.findViewById(R.id.tab_close);
            child.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Unselected titles turn light grey and end with an ellipsis; the current title turns white
     * and scrolls as a marquee twice.
     */
    private void controlTabText(FrameLayout current) {
        LinearLayout area = (LinearLayout) findViewById(R.id.add_tab_area);
        int c = area.getChildCount();
        for (int i = 0; i < c; i++) {
            FrameLayout view = (FrameLayout) area.getChildAt(i);

            TextView child = (TextView) view.findViewById(R.id.title_text);
            child.setTextColor(Color.rgb(220, 220, 220));
            child.setEllipsize(TruncateAt.END);
        }
        TextView text = (TextView) current.findViewById(R.id.title_text);
        text.setTextColor(Color.WHITE);
        // A TextView marquee runs only while the view is selected.
        text.setSelected(true);
        text.setEllipsize(TruncateAt.MARQUEE);
        text.setMarqueeRepeatLimit(2);

    }

    private Uri findVideoAndGetUri(ViewGroup viewGroup) {
        return null;
    }

    /**
     * Searches the inflated mFrameLayout, not the controller's window.
     */
    public View findViewById(int id) {
        return mFrameLayout.findViewById(id);
    }

    /**
     * Undoes showCustomView: removes the custom view, tells WebChromeClient it has been hidden,
     * and shows the web area again; it does nothing when no custom view is shown.
     */
    void hideCustomView() {
        if (isShownCustomView()) {
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            // The callback is notified once, then dropped together with the view.
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
            }
            mCustomViewCallback = null;

            mWebViewContainer.setVisibility(View.VISIBLE);
            setBtnState();
        }
    }

    /**
     * Creates the WebView that becomes current, tags it with the tab key, which mTabMap lookups
     * read back through getTag, adds it to web_area and applies the settings and long-press menu.
     */
    private void initWebView(String tag) {
        mWebView = new WebView(mContext);
        mWebView.setTag(tag);

        FrameLayout frame = (FrameLayout) findViewById(R.id.web_area);

        frame.addView(mWebView);

        setWebViewSettings();
        getmWebView().setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setOnCreateContextMenuListener(mWebContextMenuListener);
    }

    /**
     * Copies the root view's drawing cache into a new bitmap before the cache is switched off,
     * because disabling the cache releases the cached bitmap.
     */
    public void capture() {

        FrameLayout view = (FrameLayout) findViewById(R.id.root);
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        CaptureViewDialog dialog = new CaptureViewDialog(mContext);
        dialog.showAuto(bitmap);
    }

    private void setBtnState() {

    }

    private void setBtnVisibleState() {
    }

    /**
     * Applies to mWebView only, so updateWebViewSettings changes the displayed tab.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setWebViewSettings() {
        final WebSettings webSettings = mWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSaveFormData(true);
        webSettings.setSavePassword(true);

        SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
        boolean pcFlag = pref.getBoolean(USER_AGENT_PREF, false);

        // When the preference is false nothing is set here, so a newly created WebView keeps its
        // default user agent.
        if (pcFlag) {
            webSettings.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/28.0.1500.52 Safari/537.36");
        }

        webSettings.setPluginState(PluginState.OFF);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        CookieManager.getInstance().setAcceptCookie(true);

        // Service-mode settings: medium default zoom, built-in zoom controls, overlay scrollbars,
        // the drawing cache, database and DOM storage.
        if (mIniSettings.is_service) {

            webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            webSettings.setUseWideViewPort(false);

            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            mWebView.setLongClickable(true);
            mWebView.setScrollbarFadingEnabled(true);
            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mWebView.setDrawingCacheEnabled(true);
            // The JavaScript bridge is added only on API 17 and later, where just methods marked
            // with @JavascriptInterface are reachable from the page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mWebView.addJavascriptInterface(new WebViewLogger(), "webViewLogger");
            }
            webSettings.setDatabaseEnabled(true);
            try {
                webSettings.setSaveFormData(true);
                // In service mode this replaces the earlier setSavePassword(true).
                webSettings.setSavePassword(false);
                webSettings.setDomStorageEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
                webSettings.setBuiltInZoomControls(false);
            }
        }
    }


    public void showSettingMenu(View view) {
        SettingMenuDialog settingMenu = new SettingMenuDialog(mContext, mIniSettings.is_service, null, this);
        settingMenu.showAuto(view);
    }


    private void stopPage() {
        stopPage(false);
    }

    private void stopPage(boolean flgValvitoListToo) {
        if (isShownCustomView()) {
            hideCustomView();
        }
        getmWebView().stopLoading();
        setmIsLoading(false);
    }

    public String toDisplayUrlFromInternalUrl(String url) {
        return (url == null) ? null : url;
    }

    public void bringToTopWindow() {
        mControl.bringToTopWindow();
    }

	public boolean canGoBack() {
        return ismIsLoading();
	}

    public boolean canGoForward() {
        return this.getmWebView().canGoForward();
    }


    /**
     * Consumes BACK only when no page is loading and routes it to goBack; other keys return false
     * so default handling continues.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;

        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && !ismIsLoading()) {
            goBack();

            ret = true;
        }

        return ret;
    }

    /**
     * A touch down while unfocusable asks the controller to focus the window; an outside touch, or
     * a touch while mIsFocusable is still false, drops focusability. It returns false on every
     * path, so the event keeps going.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {

        int maskedAction = event.getActionMasked();

        if (maskedAction == MotionEvent.ACTION_DOWN && !ismIsFocusable()) {
            focusToWindow();
        }
        if (maskedAction == MotionEvent.ACTION_OUTSIDE || !ismIsFocusable()) {
            setWindowFocusable(false);
        }

        return false;
    }

    public void focusToWindow() {
        mControl.focusToWindow();
    }

    public int getContentHeight() {
        return getmContent().getLayoutParams().height;
    }

	public int getContentWidth() {
        return getmContent().getLayoutParams().width;
	}

	public String getDisplayUrl() {
        return this.toDisplayUrlFromInternalUrl(getmWebView().getUrl());
	}

    public Handler getHandler() {
        return mHandler;
    }

    public Bitmap getIcon() {
        return mWebIcon;
    }

    public String getTitle() {
        return getmWebTitle();
    }

    public int getWindowX() {
        return mControl.getWindowParams().x;
    }

    public int getWindowY() {
        return mControl.getWindowParams().y;
    }

    /**
     * Order of precedence: close a custom view, otherwise stop a loading page, otherwise step back
     * in app history. It returns true on every path.
     */
    public boolean goBack() {
        String url;
        if (isShownCustomView()) {
            hideCustomView();
        } else if (ismIsLoading()) {
            stopPage();
            setBtnState();
        } else {
            mHttpApi.setmEventId("E1");
            // A null from the app history falls back to the WebView's own back; otherwise
            // mBackForwardFlag stops goBrowsing from recording the step again.
            url = mWebHistory.back();
            if (url == null) {
                mWebView.goBack();
                setHistoryIcon();
            } else {
                mBackForwardFlag = true;
                goBrowsing(url);
            }

        }
        return true;
    }
    /**
     * Redirects the item's VIEW intent to IntentBrowserActivity in this app, keeping its action
     * and data, then shrinks the window.
     */
    private class ImplicitIntentClick implements OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent intent = item.getIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(getmContext().getApplicationContext(), IntentBrowserActivity.class);

            getmContext().startActivity(intent);
            smallWindow();
            return true;
        }

    }

    /**
     * Loads the given URL in the current tab through goBrowsing.
     */
    private class OpenLoadClick implements OnMenuItemClickListener {
        private String url;

        public OpenLoadClick(String url) {
            this.url = url;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            goBrowsing(url);
            return true;
        }
    }

    /**
     * url is filled in later by the requestFocusNodeHref handler; a tap before then does nothing,
     * and parse or launch errors are swallowed.
     */
    private class SrcImageAnchorClick implements OnMenuItemClickListener {
        public String url;
        public boolean isEtcBrowser;

        public SrcImageAnchorClick(boolean isEtcBrowser) {
            this.isEtcBrowser = isEtcBrowser;
        }

        public boolean onMenuItemClick(MenuItem item) {
            if (url == null) {
                return true;
            }

            try {
                final Uri uri = Uri.parse(url);
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(getmContext().getApplicationContext(), IntentBrowserActivity.class);
                    getmContext().startActivity(intent);
                    smallWindow();

                }
            } catch (Exception e) {
            }
            return true;
        }
    }

    /**
     * Entry point for navigation in the current tab. The URL is recorded in history unless it came
     * from back or forward, then the branch is chosen: the home marker builds a new home view,
     * store links and the video host go to other apps, and anything else is loaded as a URL or a
     * search.
     */
    public void goBrowsing(String url) {

        if (mBackForwardFlag) {
            mBackForwardFlag = false;
        } else {
            mWebHistory.add(url);
        }
        setHistoryIcon();

        // Builds a new home view for the current tab and hides its WebView; the tab's URL becomes
        // the home marker.
        if (url.equals("Valvito Home")) {

            FrameLayout layout = (FrameLayout) findViewById(R.id.web_area);
            mWebView.setVisibility(View.GONE);
            // News is stopped only when the home object being replaced belongs to this tab.
            if (mHomepage != null && mHomepage.getView() == mTabMap.get(mWebView.getTag()).getHomeView()) {
                mHomepage.stopNews(); // このタブの前のホームビューは外すので、そのニュース取得も止める
            }
            mHomepage = new Homepage(mContext, mWebView, null, this);
            mHomepageView = mHomepage.getView();
            layout.addView(mHomepageView);

            String tag = (String) mWebView.getTag();
            TabInfo tab = mTabMap.get(tag);
            // タブのホームビューは一つ
            layout.removeView(tab.getHomeView());
            tab.setHomeView(mHomepageView);
            // Other methods compare getUrl against this marker to decide whether the tab shows its
            // home view or its WebView.
            tab.setUrl("Valvito Home");
            tab.setReferer("Valvito Home");

            mHomepageFlag = true;
            // The launcher icon becomes the tab icon, and the spinner is hidden since no page is
            // loading.
            Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
            setWebIcon(tab, b);
            setWebTitle(tab, "Valvito Home");
            setUrlBoxText(tab.getUrl());
            tab.getProgressBar().setVisibility(View.GONE);

        } else if (AppUtil.checkMarketUrl(url)) {

            // Store links open in an external activity; when none can handle them the link is
            // dropped.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                mContext.startActivity(i);

            } catch (ActivityNotFoundException e) {

            }

        } else if (url.indexOf("youtube.com") != -1) {

            Intent video = new Intent(Intent.ACTION_VIEW);

            video.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            video.setData(Uri.parse(url));
            mContext.startActivity(video);
            // When the current event id is one of these four, the tab then switches to the home
            // view; A7 is the id set when a new tab is opened.
            String id = mHttpApi.getmEventId();
            if (id.equals("G0") || id.equals("A7") || id.equals("A2") || id.equals("F2")) {

                goBrowsing("Valvito Home");
            }
        } else {

            // A tab leaving the home view gets its clear flag set.
            if (mHomepageFlag) {
                mTabMap.get(mWebView.getTag()).setClearFlag(true);
            }
            mHomepageFlag = false;

            mHomepageView = mTabMap.get(mWebView.getTag()).getHomeView(); // 表示中のタブのホームビュー
            if (mHomepageView != null) {
                mHomepageView.setVisibility(View.GONE);
            }
            mWebView.setVisibility(View.VISIBLE);

            // An empty string only sets event C0; nothing is loaded.
            if (TextUtils.isEmpty(url)) {
                mHttpApi.setmEventId("C0");

            } else {
                // checkUrl decides whether the text is loaded directly or sent to the search
                // engine as a keyword.
                if (AppUtil.checkUrl(url)) {
                    loadURL(url);
                } else {
                    loadUrlBySearch(url);

                }
            }
        }
    }

    /**
     * Same steps as goBack apart from the custom-view check: stop a loading page, otherwise step
     * forward in app history, falling back to the WebView when it returns null.
     */
    public void goForward() {
        String url;

        if (ismIsLoading()) {
            stopPage(false);
        } else {
            mHttpApi.setmEventId("E2");
            url = mWebHistory.forward();
            if (url == null) {
                mWebView.goForward();
                setHistoryIcon();
            } else {
                mBackForwardFlag = true;
                goBrowsing(url);
            }

        }
    }

    public void hide() {
        mControl.hideDialog();
    }

    /**
     * Restores the saved position and size, clears the corner flag, then clamps the content to the
     * screen and the window inside it below the status bar, and saves the clamped values.
     */
    public void adjustWindow() {
        DisplayMetrics metrics = this.getmContext().getResources().getDisplayMetrics();
        FrameLayout.LayoutParams fParams = (FrameLayout.LayoutParams) this.getmContent().getLayoutParams();

        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        // Default size when nothing is saved: portrait width / 1.5 by height / 3, landscape width
        // / 2 by height / 1.5.
        int ww = (int) (w / 1.5);
        int hh = h / 3;

        if (w > h) {
            ww = w / 2;
            hh = (int) (h / INIT_H_RATIO);
        }

        SharedPreferences pref = AppUtil.getSharedPreferences(mContext);

        // The default position is a third across and down: a width of 1080 gives (int) 359.5 =
        // 359.
        int x = pref.getInt("x", (int) ((w / 3) - 0.5));
        int y = pref.getInt("y", (int) ((h / 3) - 0.5));

        int width = pref.getInt("w", ww);
        int height = pref.getInt("h", hh);

        mWebWindow.setWindowPos(x, y, true);
        mWebWindow.setContentSize(width, height, true);

        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("right_corner_flg", false);
        edit.commit();

        int statusBarHeight = getStatusBarHeight();

        // Content larger than the screen is cut to the screen, with the status bar height taken
        // off the height.
        if (fParams.width > metrics.widthPixels) {
            fParams.width = metrics.widthPixels;
            mBeforeWidth = metrics.widthPixels;
        }
        if (fParams.height > metrics.heightPixels) {
            fParams.height = metrics.heightPixels - statusBarHeight;
            mBeforeHeight = fParams.height;
        }

        this.getmContent().setLayoutParams(fParams);
        WindowManager.LayoutParams wParams = mControl.getWindowParams();
        // Pulls the window back so its right edge is on screen: x = 900 with a width of 720 on a
        // 1080 px screen becomes 360. It is then kept at 0 or more.
        if (wParams.x + fParams.width > metrics.widthPixels) {
            wParams.x = metrics.widthPixels - fParams.width;
        }
        if (wParams.x < 0) {
            wParams.x = 0;
        }
        mBeforeX = wParams.x;

        if (wParams.y + fParams.height > metrics.heightPixels) {
            wParams.y = metrics.heightPixels - fParams.height;
        }

        // The top edge is kept at or below the status bar, even if that pushes the bottom off
        // screen.
        if (wParams.y < statusBarHeight) {
            wParams.y = statusBarHeight;
        }

        mBeforeY = wParams.y;
        this.updateWindow(wParams);

        // setWindowPos and setContentSize saved the unclamped values; these writes replace them
        // with the clamped ones.
        edit.putInt("w", fParams.width);
        edit.putInt("h", fParams.height);
        edit.putInt("x", wParams.x);
        edit.putInt("y", wParams.y);
        edit.commit();
    }

    public boolean isShownCustomView() {
        return (mCustomView != null);
    }

    /**
     * Null data is ignored; otherwise the current load is stopped and the data is shown with UTF-8
     * encoding against baseUrl.
     */
    public void loadData(String baseUrl, String data, String mimeType) {
        if (data != null) {
            stopPage();
            getmWebView().loadDataWithBaseURL(baseUrl, data, mimeType, "utf-8", null);
        }
    }

    /**
     * A null URL only stops the current load.
     */
    public void loadURL(String url) {
        if (url == null) {
            stopPage();
        } else {
            getmWebView().loadUrl(url);
        }
    }

    /**
     * Builds a search URL for the chosen engine and loads it in the current tab, keeping the
     * result in mDefaultUrl.
     */
    public void loadUrlBySearch(String keyword) {

        // Event A2 is kept as it is; any other id is replaced by A6.
        if (!mHttpApi.getmEventId().equals("A2")) {
            mHttpApi.setmEventId("A6");
        }

        if (keyword != null) {

            Uri.Builder builder = new Uri.Builder();
            SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
            String str = pref.getString("search_engine", "google");

            // The preference value picks scheme, host and query key; appendQueryParameter encodes
            // the keyword, so "a b" becomes q=a%20b. Under the Japanese locale the second engine
            // uses its regional host over http.
            if (str.equals("google")) {
                builder.scheme("https");
                builder.authority("www.google.co.jp");
                builder.path("/search");
                builder.appendQueryParameter("q", keyword);
            } else {
                if (str.equals("yahoo")) {
                    if (Locale.JAPAN.equals(Locale.getDefault())) {
                        builder.scheme("http");
                        builder.authority("search.yahoo.co.jp");
                        builder.path("/search");
                        builder.appendQueryParameter("p", keyword);
                    } else {
                        builder.scheme("https");
                        builder.authority("search.yahoo.com");
                        builder.path("/search");
                        builder.appendQueryParameter("p", keyword);
                    }
                } else {
                    if (str.equals("bing")) {
                        builder.scheme("https");
                        builder.authority("www.bing.com");
                        builder.path("/search");
                        builder.appendQueryParameter("q", keyword);
                    }
                }
            }

            mDefaultUrl = builder.build().toString();
            loadURL(mDefaultUrl);
        }
    }

    /**
     * Shrinks the window in one of two ways chosen by the "turn_off" preference: an animated
     * hand-off to the controller's small form, or an in-place strip at the right edge that shows
     * the current tab's icon.
     */
    public void smallWindow() {

        SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
        boolean flg = pref.getBoolean("turn_off", false);

        // Fades out while sliding up by mBeforeHeight over 500 ms, and calls sendServiceSmall once
        // the animation ends.
        if (flg) {

            AlphaAnimation alpha = new AlphaAnimation(1, 0);
            alpha.setDuration(500);
            alpha.setFillAfter(true);

            // The rotation built below is not added to the set; only the fade and the slide run.
            TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -mBeforeHeight);
            translate.setDuration(500);

            RotateAnimation rotate = new RotateAnimation(0, 360, mBeforeHeight / 2, mBeforeHeight / 2);
            rotate.setDuration(1000);

            AnimationSet animation_set = new AnimationSet(false);

            animation_set.addAnimation(alpha);
            animation_set.addAnimation(translate);
            animation_set.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mControl.sendServiceSmall();
                }
            });


            mTopBar.startAnimation(animation_set);

        } else {

            DisplayMetrics metrics = getmContext().getResources().getDisplayMetrics();

            // The strip is 30 dp from the right edge and 34 dp high: at density 3.0 that is 90 px
            // from the edge and 102 px tall. The width is left as it was.
            int w = (int) (30 * mWebWindow.getmDesnsity());

            mWebWindow.setWindowPos(metrics.widthPixels - w, mWebWindow.getWindowY(), false);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getmContent().getLayoutParams();
            mBeforeHeight = params.height;
            int h = (int) (34 * mWebWindow.getmDesnsity());
            mWebWindow.setContentSize(params.width, h, false);

            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("right_corner_flg", true);
            edit.commit();

            // The corner icon copies the current tab's icon; the launcher icon is used when the
            // drawable holds no bitmap, and nothing is shown when the view has no drawable.
            BitmapDrawable bd = (BitmapDrawable) mTabMap.get(mCurTag).getIconView().getDrawable();
            Bitmap bmp = null;

            if (bd != null) {
                bmp = bd.getBitmap();

                if (bmp == null) {
                    Resources r = mContext.getResources();
                    bmp = BitmapFactory.decodeResource(r, R.drawable.ic_launcher);
                }
                if (bmp != null) {
                    LinearLayout layout = (LinearLayout) findViewById(R.id.icon_area);
                    ImageView smallIcon = (ImageView) mFrameLayout.findViewById(R.id.small_icon);
                    smallIcon.setImageBitmap(bmp);
                    layout.setVisibility(View.VISIBLE);

                    LinearLayout layout2 = (LinearLayout) findViewById(R.id.window_top);
                    ViewGroup.LayoutParams param = layout2.getLayoutParams();
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) param;
                    margin.setMargins(0, 0, 0, 0);
                    layout2.setLayoutParams(margin);
                }
            }
        }

    }

    public void maxWindow() {

        DisplayMetrics metrics = getmContext().getResources().getDisplayMetrics();

        int statusBarHeight;
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                statusBarHeight = XHIGH_DPI_STATUS_BAR_HEIGHT;
                break;
            default:
                statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                break;
        }

        // The status bar height used is 25 scaled by the display density and rounded: density 2.0
        // gives (int) 50.5 = 50 px.
        statusBarHeight = (int) (MEDIUM_DPI_STATUS_BAR_HEIGHT * this.getmDesnsity() + 0.5f);

        // The content fills the screen below the status bar, and the window is moved to the left
        // edge just under it.
        this.setContentSize(metrics.widthPixels, metrics.heightPixels - statusBarHeight, false);
        WindowManager.LayoutParams params = mControl.getWindowParams();
        params.x = 0;
        params.y = statusBarHeight;
        mControl.updateWindowParams(params);

    }

    /**
     * Fades in over 500 ms while sliding down from mBeforeHeight above, the reverse of the
     * animated path in smallWindow.
     */
    public void showAlpha() {

        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(500);
        alpha.setFillAfter(true);

        TranslateAnimation translate = new TranslateAnimation(0, 0, -mBeforeHeight, 0);
        translate.setDuration(500);

        RotateAnimation rotate = new RotateAnimation(0, 360, mBeforeWidth / 2, mBeforeHeight / 2);
        rotate.setDuration(1000);

        AnimationSet animation_set = new AnimationSet(false);

        animation_set.addAnimation(alpha);
        animation_set.addAnimation(translate);

        mTopBar.startAnimation(animation_set);

    }


    public void onBackPressed() {
        if (canGoBack()) {
            this.goBack();
        }
    }

	/**
	 * Both handled ids redirect the item's intent to IntentBrowserActivity and shrink the window;
	 * any other id returns false so default handling runs.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent = item.getIntent();

		switch (item.getItemId()) {

		case Define.MENU_NEW_BROWSER:
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(getmContext().getApplicationContext(), IntentBrowserActivity.class);
			getmContext().startActivity(intent);
			smallWindow();
			break;

		case Define.MENU_SHARE:
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(getmContext().getApplicationContext(), IntentBrowserActivity.class);
			getmContext().startActivity(intent);
			smallWindow();
			break;

		default:
			result = false;
			break;
		}
		return result;
	}

    /**
     * Order matters: setParts finds the views, history exists before restoreTabView adds tabs,
     * browsing data is cleared once a WebView exists, and listeners are wired last. The progress
     * bar starts hidden on a 0 to 100 scale.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    protected void onCreate(String url, boolean restore) {

        WebIconDatabase.getInstance().open(mContext.getDir("icons", Context.MODE_PRIVATE).getPath());
        setParts();
        mWebHistory = new WebHistory();

        restoreTabView(url, restore);
        // 設定画面で指定された履歴・キャッシュ・Cookieの消去
        AppUtil.clearBrowsingData(mContext, getmWebView());

        setListener();
        setBtnVisibleState();
        getmProgressBar().setMax(100);
        getmProgressBar().setProgress(0);
        getmProgressBar().setVisibility(View.GONE);
        getmWebView().requestFocus();

        SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
        SharedPreferences.Editor edit = pref.edit();
        // Clears activity_disp_flg after the window is built.
        edit.putBoolean("activity_disp_flg", false);
        edit.commit();
    }


    /**
     * Wires the new-tab button, the URL box menu and keys, the window buttons and the drag and
     * resize handles; it needs the fields set by setParts.
     */
    private void setListener() {

        // A new tab opens the homepage preference, falling back to the home marker; a refusal by
        // addTab rolls back the id counter and mCurTag.
        ImageView add = (ImageView) findViewById(R.id.new_tab);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
                String url = pref.getString("homepage", "Valvito Home");
                String current = mCurTag;
                mCurTag = getTabID();

                if (addTab(mCurTag, current, url, null)) {
                    mHttpApi.setmEventId("A7");
                    mWebHistory.setCurrentTab(mCurTag, mWebView);
                    goBrowsing(url);
                } else {
                    mTabID--;
                    mCurTag = current;
                }
            }
        });

        getmUriEditText().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            private String strUrl;

            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The URL box text is read when the menu opens, and the copy, share and homepage
                // items use this snapshot.
                strUrl = getmUriEditText().getText().toString();
                Uri uri = Uri.parse(strUrl);
                menu.clear();
                ClipboardManager cm = (ClipboardManager) getmContext().getSystemService(Context.CLIPBOARD_SERVICE);
                final CharSequence cs = cm.getText();
                if (!TextUtils.isEmpty(cs)) {
                    menu.add(Menu.NONE, Define.URI_EDITBOX_PASTE, Menu.NONE, mContext.getText(R.string.paste)).setOnMenuItemClickListener(new OnMenuItemClickListener() {

                        public boolean onMenuItemClick(MenuItem item) {
                            String str = cs.toString();
                            setUrlBoxText(str);
                            getmWebView().requestFocus();
                            return true;
                        }
                    });
                }
                if (!TextUtils.isEmpty(strUrl)) {
                    menu.add(Menu.NONE, Define.URI_EDITBOX_SELECT_ALL, Menu.NONE, mContext.getText(R.string.all_select)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            getmUriEditText().requestFocus();
                            getmUriEditText().selectAll();
                            return true;
                        }
                    });
                    // Copy selection is offered only when the box has focus and a selection.
                    if (getmUriEditText().hasSelection() && getmUriEditText().hasFocus()) {
                        menu.add(Menu.NONE, Define.URI_EDITBOX_COPY, Menu.NONE, mContext.getText(R.string.selected_range_copy)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                int start = getmUriEditText().getSelectionStart();
                                int end = getmUriEditText().getSelectionEnd();
                                CharSequence selectedText = getmUriEditText().getText().subSequence(start, end);
                                if (selectedText != null) {
                                    ClipboardManager cm = (ClipboardManager) getmContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    cm.setText(selectedText);
                                }
                                return true;
                            }
                        });
                    }
                    menu.add(Menu.NONE, Define.URI_COPY_URL, Menu.NONE, mContext.getText(R.string.url_copy)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            ClipboardManager cm = (ClipboardManager) getmContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setText(strUrl);
                            return true;
                        }
                    });

                    // Bookmark and set-as-homepage are offered only for text that checkUrl accepts
                    // as a URL.
                    if (AppUtil.checkUrl(strUrl)) {
                        menu.add(Menu.NONE, 500, Menu.NONE, mContext.getText(R.string.add_bookmark)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                Intent intent_bm = new Intent(mContext, BookmarkActivity.class);
                                intent_bm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent_bm.putExtra("name", mWebWindow.mWebTitle);
                                intent_bm.putExtra("url", mWebWindow.mUriEditText.getText().toString());
                                mContext.startActivity(intent_bm);
                                // The window closes after starting the bookmark screen, saving
                                // tabs only under the "continue" startup preference.
                                closeWindow(false);
                                return true;
                            }
                        });

                        menu.add(Menu.NONE, 600, Menu.NONE, mContext.getText(R.string.set_hp)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
                                SharedPreferences.Editor edit = pref.edit();
                                edit.putString("homepage", strUrl);
                                edit.commit();

                                return true;
                            }
                        });
                    }

                    menu.add(Menu.NONE, Define.MENU_NEW_BROWSER, Menu.NONE, mContext.getText(R.string.other_browser)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            launchOtherBrowser(strUrl);
                            smallWindow();
                            return true;
                        }
                    });
                    menu.add(Menu.NONE, Define.MENU_SHARE, Menu.NONE, mContext.getText(R.string.url_share)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            launchShareApp(strUrl);
                            smallWindow();
                            return true;
                        }
                    });
                    menu.add(Menu.NONE, 100000, Menu.NONE, mContext.getString(R.string.launch_memo)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            launchValvitoMemo(strUrl);
                            return true;

                        }
                    });
                }
            }

        });
        // Only key events with ENTER are handled: navigation runs on key up, while both down and
        // up return true so the pair is consumed.
        getmUriEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        final String str = getmUriEditText().getText().toString();
                        mHttpApi.setmEventId("A1");
                        goBrowsing(str);
                        if (mUriEditText.getWindowToken() != null) {
                            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mUriEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        getmWebView().requestFocus();
                    }
                    result = true;
                }
                return result;
            }
        });

        getmUriEditText().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // Focus selects the whole URL; the action-mode callback below clears its menu so the
        // system selection bar shows no items, leaving the context menu above to offer copy and
        // paste.
        getmUriEditText().setSelectAllOnFocus(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getmUriEditText().setTextIsSelectable(false);
            getmUriEditText().setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    menu.clear();
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {

                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    menu.clear();
                    return true;
                }
            });
        }


        mCloseBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                closeWindow(false);
            }
        });

        mMiniBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                smallWindow();
            }
        });

        // Toggles between restoring the saved position and size and maximizing.
        mMaxBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The restore branch puts back the position and size that were current before the
                // last move or resize.
                if (mIsMax) {
                    mMaxBtn.setBackgroundResource(R.drawable.max_square);
                    WindowManager.LayoutParams wParams = mControl.getWindowParams();

                    wParams.x = mBeforeX;
                    wParams.y = mBeforeY;
                    updateWindow(wParams);
                    FrameLayout.LayoutParams fParams = (FrameLayout.LayoutParams) getmContent().getLayoutParams();
                    fParams.width = mBeforeWidth;
                    fParams.height = mBeforeHeight;
                    getmContent().setLayoutParams(fParams);

                    mIsMax = false;
                } else {
                    // The maximize branch hands browsing over to WebViewActivity, closes this
                    // window with changed true so tabs are saved, and stores minmax_flg and the
                    // current URL box text as last_url.
                    maxWindow();
                    mMaxBtn.setBackgroundResource(R.layout.b_maxafter);
                    mIsMax = true;
                    Intent browserIntent = new Intent(mContext, WebViewActivity.class);
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(browserIntent);
                    closeWindow(true);

                    SharedPreferences pref = AppUtil.getSharedPreferences(mContext);

                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("minmax_flg", true);

                    String url = mUriEditText.getText().toString();
                    edit.putString("last_url", url);
                    edit.commit();
                }
            }
        });

        mMenuBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showSettingMenu(v);
            }
        });

        mBackBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                goBack();
            }
        });

        mForwardBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                goForward();
            }
        });

        mHomeBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
                String str = pref.getString("homepage", "Valvito Home");
                mHttpApi.setmEventId("A5");

                if (!TextUtils.isEmpty(str)) {
                    goBrowsing(str);
                } else {
                    goBrowsing("Valvito Home");
                }
            }
        });

        // While loading the button stops the load; otherwise it navigates again to the URL box
        // text with event E3 through goBrowsing, which records it in history.
        this.getmReloadBtn().setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String strUrl = getmUriEditText().getText().toString();
                boolean isLoading = ismIsLoading();
                if (isLoading) {
                    if (!TextUtils.isEmpty(strUrl)) {
                        getmWebView().stopLoading();
                    }

                } else {
                    if (!TextUtils.isEmpty(strUrl)) {
                        mHttpApi.setmEventId("E3");
                        goBrowsing(strUrl);
                    }
                }
            }
        });
        // Dragging the top bar moves the window.
        mTopBar.setOnTouchListener(new DragMoveClass(mContext, this));
        // 右隅の小さなアイコンはタブの上にあるので、タップはアイコンが受けて元に戻す
        findViewById(R.id.icon_area).setOnTouchListener(new DragMoveClass(mContext, this));

        // Dragging the resize handle resizes the content.
        mResizeBtn.setOnTouchListener(new DragScaleClass(this));
    }

    /**
     * A plain VIEW intent with no target class, so the system picks the handling app.
     */
    private void launchOtherBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getmContext().startActivity(intent);
    }

    /**
     * Shares the text as text/plain through the system's send chooser.
     */
    private void launchShareApp(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getmContext().startActivity(intent);
    }

    /**
     * Looks the package named in id up in the package manager; when found, starts its MainActivity
     * with the text under "text".
     */
    private void launchValvitoMemo(String item) {
        String id = "info.valvito.memo";

        PackageManager pkgManager = getmContext().getPackageManager();
        try {
            pkgManager.getApplicationInfo(id, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: open its store page instead
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getmContext().startActivity(i);
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(id, id + ".MainActivity");
        intent.putExtra("text", item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getmContext().startActivity(intent);
    }

    /**
     * Tears down in order: hides the window, closes any custom view, stops and destroys the
     * current WebView, destroys the WebViews of the other tabs, clears references and the static
     * instance.
     */
    public void onDestroy() {
        hide();
        if (isShownCustomView()) {
            hideCustomView();
        }
        closeVideoWindow();

        // The current WebView is stopped and detached from its clients before being removed from
        // its parent and destroyed.
        getmWebView().stopLoading();
        ViewGroup webParent = (ViewGroup) getmWebView().getParent();
        if (webParent != null) {
            getmWebView().setVisibility(View.GONE);
            getmWebView().setPictureListener(null);
            getmWebView().setWebChromeClient(null);

        }

        WebView view = getmWebView();

        if (view != null) {
            FrameLayout frame = (FrameLayout) view.getParent();
            if (frame != null) {
                frame.removeView(view);
            }
            view.removeAllViews();
            view.destroy();

        }
        // 他のタブのWebViewも破棄する
        for (TabInfo tab : mTabMap.values()) {
            if (tab.getView() != view) {
                ((ViewGroup) tab.getView().getParent()).removeView(tab.getView());
                ((WebView) tab.getView()).destroy();
            }
        }
        // The context is cleared here, so methods that use mContext cannot run after onDestroy.
        setmWebView(null);

        setmContext(null);

        // The poster bitmap is recycled only when it is immutable and not yet recycled.
        if (getmVideoPoster() != null) {
            if (!getmVideoPoster().isRecycled()) {
                if (!getmVideoPoster().isMutable()) {
                    getmVideoPoster().recycle();
                }
            }
        }
        setmVideoPoster(null);
        setmVideoProgressView(null);

        sWebWindow = null;


    }

    void onDownloadStartNoStream(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    }

    public void reload() {
        stopPage();
        getmWebView().reload();
    }

    /**
     * Outside a restore, writes a non-null URL to the box. During a restore it counts calls
     * instead: the count is compared before it is incremented, so with 3 tabs the box gets
     * mDefaultUrl on the fourth call and restore mode ends. A successful A2 tab adds one extra
     * count.
     */
    public void setUrlBoxText(String url) {

        if (mRestoreFlag) {

            if (mHttpApi.getmEventId().equals("A2")) {

                if (mA2SuccessFlag) {
                    mRestoreCount++;
                    mA2SuccessFlag = false;
                }
            }
            if (mRestoreCount++ == mTabMap.size()) {
                mUriEditText.setText(mDefaultUrl);
                mRestoreFlag = false;
            }

        } else if (url != null) {

            mUriEditText.setText(url);
        }
    }


    /**
     * A null icon is ignored; a different bitmap is stored and pushed to the tab's icon view.
     * While a home object exists, icons of tabs off the home marker are also saved to it under the
     * tab's URL.
     */
    public void setWebIcon(TabInfo tab, Bitmap icon) {

        if (icon != null) {

            if (icon != mWebIcon) {
                mWebIcon = icon;
                if (tab != null) {
                    ImageView view = tab.getIconView();
                    view.setImageBitmap(icon);
                }
            }
            if (mHomepage != null) {
                if (!tab.getUrl().equals("Valvito Home")) {
                    mHomepage.saveIcon(tab.getUrl(), icon);
                }
            }
        }

    }

    /**
     * Back shows unless history is at its first entry, forward unless it is at its last.
     */
    public void setHistoryIcon() {

        mBackBtn.setVisibility(View.INVISIBLE);
        mForwardBtn.setVisibility(View.INVISIBLE);

        if (!mWebHistory.isFirst()) {
            mBackBtn.setVisibility(View.VISIBLE);
        }

        if (!mWebHistory.isLast()) {
            mForwardBtn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * A null title becomes empty; it is stored as the current title and shown on the tab when one
     * is given.
     */
    public void setWebTitle(TabInfo tab, String title) {

        if (title == null) {
            title = "";
        }
        this.setmWebTitle(title);
        if (tab != null) {
            TextView view = tab.getTitleView();
            view.setText(title);
        }

    }

    /**
     * Acts only on a change: gaining focus clears FLAG_NOT_FOCUSABLE, paints the gradient bar and
     * focuses the WebView; losing it sets the flag, paints the plain background and clears WebView
     * focus.
     */
    public void setWindowFocusable(boolean flg) {

        if (ismIsFocusable() != flg) {

            if (flg) {
                mControl.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                changeGradViewColor();
                getmWebView().requestFocus();
            } else {
                mControl.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                mTopBar.setBackgroundResource(R.drawable.win_bg_nofocus);
                getmWebView().clearFocus();
            }
            setmIsFocusable(flg);
        }
    }

    public void changeGradViewColor() {

        SharedPreferences pref = AppUtil.getSharedPreferences(mContext);

        String s1 = "8000acff";
        String s2 = "d000007f";

        // The defaults are parsed through Long and cast to int, so hex values above
        // Integer.MAX_VALUE keep their 32-bit pattern; Integer.parseInt would throw for them.
        int color01 = pref.getInt("focus01", (int) Long.parseLong(s1, 16));
        int color02 = pref.getInt("focus02", (int) Long.parseLong(s2, 16));

        GradientDrawable gd = new GradientDrawable(Orientation.LEFT_RIGHT, new int[]{color01, color02});

        gd.setCornerRadius(0f);
        mTopBar.setBackgroundDrawable(gd);
    }

    /**
     * Leaves the maximized state, records the old position in mBeforeX and mBeforeY, moves the
     * window, and saves the new position when flg is true.
     */
    public void setWindowPos(int x, int y, boolean flg) {
        if (mIsMax) {
            mIsMax = false;
            mMaxBtn.setBackgroundResource(R.drawable.max_square);
        }
        WindowManager.LayoutParams params = mControl.getWindowParams();
        mBeforeX = params.x;
        mBeforeY = params.y;
        params.x = x;
        params.y = y;
        this.updateWindow(params);

        if (flg) {
            SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt("x", x);
            edit.putInt("y", y);
            edit.commit();
        }
    }

    /**
     * Leaves the maximized state, records the old content size in mBeforeWidth and mBeforeHeight,
     * applies the new size, and saves it when flg is true.
     */
    public void setContentSize(int w, int h, boolean flg) {
        if (mIsMax) {
            mIsMax = false;
            mMaxBtn.setBackgroundResource(R.drawable.max_square);
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getmContent().getLayoutParams();

        mBeforeWidth = params.width;
        mBeforeHeight = params.height;

        params.width = w;
        params.height = h;

        mContent.setLayoutParams(params);

        if (flg) {
            SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt("w", w);
            edit.putInt("h", h);
            edit.commit();
        }

    }

    /**
     * Shows the window, then fixes its position and size to the screen and paints the focused bar
     * colours.
     */
    public void show() {

        mControl.showDialog();
        this.adjustWindow();
        this.changeGradViewColor();

    }

    /**
     * Refuses with false when a custom view is already shown; otherwise places view over the whole
     * frame, hides the web area and keeps callback for hideCustomView.
     */
    public boolean showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        boolean ret = true;
        if (isShownCustomView()) {
            ret = false;
        } else {
            if (view instanceof ViewGroup) {
                Uri uri = findVideoAndGetUri((ViewGroup) view);
                if (uri != null) {
                    setBtnState();
                    return false;
                }
            }
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.addView(mCustomView, COVER_SCREEN_GRAVITY_CENTER);
            mWebViewContainer.setVisibility(View.GONE);
            mCustomViewContainer.setVisibility(View.VISIBLE);
            mCustomViewContainer.bringToFront();
        }

        return ret;
    }

    /**
     * Reuses one Toast on the application context, so a new message replaces the current one
     * instead of queuing behind it.
     */
    public void toast(String message) {
        if (mToast == null) {
            mToast = Toast.makeText(getmContext().getApplicationContext(), message, Toast.LENGTH_SHORT);
        }
        mToast.setText(message);
        mToast.show();
    }

    /**
     * Applies to the displayed tab's WebView only.
     */
    public void updateWebViewSettings() {

        setWebViewSettings();

    }

    public void updateWindow(WindowManager.LayoutParams params) {
        mControl.updateWindowParams(params);
    }

    public void updateWindowSettings() {
        setBtnVisibleState();
        setBtnState();
    }


    public boolean ismIsFocusable() {
        return mIsFocusable;
    }

    public void setmIsFocusable(boolean mIsFocusable) {
        this.mIsFocusable = mIsFocusable;
    }

    public boolean ismIsLoading() {
        return mIsLoading;
    }

    public void setmIsLoading(boolean mIsLoading) {
        this.mIsLoading = mIsLoading;
    }

    public ProgressBar getmProgressBar() {
        return mProgressBar;
    }

    public void setmProgressBar(ProgressBar mProgressBar) {
        this.mProgressBar = mProgressBar;
    }

    public ImageView getmWebImageView() {
        return mWebImageView;
    }

    public void setmWebImageView(ImageView mWebImageView) {
        this.mWebImageView = mWebImageView;
    }

    public ProgressBar getmProgressCircle() {
        return mProgressCircle;
    }

    public void setmProgressCircle(ProgressBar mProgressCircle) {
        this.mProgressCircle = mProgressCircle;
    }

    public View getmReloadBtn() {
        return mReloadBtn;
    }

    public void setmReloadBtn(View mReloadBtn) {
        this.mReloadBtn = mReloadBtn;
    }

    public WebView getmWebView() {
        return mWebView;
    }

    public void setmWebView(WebView mWebView) {
        this.mWebView = mWebView;
    }

    public Bitmap getmVideoPoster() {
        return mVideoPoster;
    }

    public void setmVideoPoster(Bitmap mVideoPoster) {
        this.mVideoPoster = mVideoPoster;
    }

    public RelativeLayout getmContent() {
        return mContent;
    }

    public void setmContent(RelativeLayout mContent) {
        this.mContent = mContent;
    }

    public View getmVideoProgressView() {
        return mVideoProgressView;
    }

    public void setmVideoProgressView(View mVideoProgressView) {
        this.mVideoProgressView = mVideoProgressView;
    }

    public String getmWebTitle() {
        return mWebTitle;
    }

    public void setmWebTitle(String mWebTitle) {
        this.mWebTitle = mWebTitle;
    }

    public EditText getmUriEditText() {
        return mUriEditText;
    }

    public void setmUriEditText(EditText mUriEditText) {
        this.mUriEditText = mUriEditText;
    }

    /**
     * Exposed to page scripts as webViewLogger on API 17 and later; page code passes its string to
     * log.
     */
    class WebViewLogger {

        @JavascriptInterface
        public void log(String str) {

            String selectPattern = ".*select*.";
            if (str.matches(selectPattern)) {
            }

            str = str.replaceAll("<select", "<select disabled ");
            if (str.matches(".*disabled*.")) {
            }
        }
    }

    /**
     * Replaces any tab already stored under the same tag.
     */
    public void setTabInfo(String tag, TabInfo tab) {
        this.mTabMap.put(tag, tab);
    }

    public String getCurrentTabID() {
        return mCurTag;
    }

    public void setCurrentTabID(String tag) {
        mCurTag = tag;
    }

    /**
     * Returns null for a tag not in mTabMap.
     */
    public String getReferer(String tag) {
        String referer = null;
        TabInfo tab = mTabMap.get(tag);
        if (tab != null) {
            referer = tab.getReferer();
        }

        return referer;
    }

    public static WebWindow getInstance() {

        return sWebWindow;
    }

    /**
     * WebWindow reads is_service directly through mIniSettings; the enclosing class can reach the
     * private fields of its nested class.
     */
    public static class InitSettings {
        private boolean is_service;
        private boolean is_focusable_always;

        public boolean isIs_focusable_always() {
            return is_focusable_always;
        }

        public void setIs_focusable_always(boolean is_focusable_always) {
            this.is_focusable_always = is_focusable_always;
        }

        public boolean isIs_service() {
            return is_service;
        }

        public void setIs_service(boolean is_service) {
            this.is_service = is_service;
        }
    }

    /**
     * Ends the window through the controller without the fade or the tab save done by closeWindow.
     */
    public void finish() {
        mControl.finish();

    }

}
