/*
 * Hosts the browser windows in a foreground service. onCreate posts the persistent notification
 * and listens for the system-dialog close broadcast. onStartCommand filters start requests and
 * hands the forwarded launch intent to startBrowser, which picks the page through getUrl and shows
 * the current WebBrowserControl. mControl is the window that requests act on, and mWindows holds
 * every created window, so closing, lookup by id and focus changes walk that list. Minimizing, by
 * broadcast or through mini, sets mNowSmallFlg and the stored min_flg, which MainActivity reads to
 * route the next launch back here.
 */
package info.valvito.webbrowser;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Toast;

import info.valvito.webbrowser.browser.WebBrowserControl;
import info.valvito.webbrowser.browser.WebWindow;

import java.util.ArrayList;
import java.util.Iterator;

/*
 * ブラウザのサービス実行クラス
 */
public class MainService extends Service {

    public static final String TAG = "MainService";
    private final boolean DEBUG = false;

    private NotificationManager mNotificationManager;

    // ブラウザを格納するwindowsリスト
    private final ArrayList<WebBrowserControl> mWindows = new ArrayList<WebBrowserControl>();

    private boolean mFirstFlag = false; // 一度目の起動を判断する
    private boolean mNowSmallFlg; // 最小化されているかどうか
    /**
     * The window that show, hide, minimize and user-info calls act on; it is null until
     * startBrowser or mini assigns it.
     */
    private WebBrowserControl mControl;
    private Context mContext;
    private Handler mHandler = new Handler();

    @Override
    public Object getSystemService(String name) {
        return super.getSystemService(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder, and all of them return this same service instance.
        return new ServiceBinder();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onCreate() {
        super.onCreate();

        // 通知markerの追加
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mContext = getApplicationContext();
        Intent intent = new Intent(mContext, MainActivity.class);
        // Tapping the notification starts MainActivity again, so the launch goes back through its
        // version check and routing.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                mContext);
        builder.setContentIntent(pendingIntent);
        builder.setTicker(getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.notification_sub_title));
        builder.setLargeIcon(largeIcon);
        // 通知時刻の表示、これを入れると通知エリアに通知時間が表示される
        builder.setWhen(System.currentTimeMillis());
        // 通知をタップでキャンセルする場合
        builder.setAutoCancel(true);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with id 1 and then calling startForeground with the same id 1 makes them one
        // notification. startForeground keeps the service at foreground priority while windows are
        // shown.
        manager.notify(1, builder.build());

        // forgroundの実行
        Notification notification = builder.getNotification();
        startForeground(1, notification);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when system dialogs are dismissed, for example
        // on Home, and the receiver below reacts by minimizing. onDestroy unregisters it.
        registerReceiver(mBroadcastReceiver, filter);

    }

    // ホームに移動した際の処理
    private BroadcastReceiver mBroadcastReceiver  = new BroadcastReceiver() {
        @Override
            public void onReceive(Context context, Intent intent) {
             //フォーカスがある場合のみ最小化（役割がかぶると意味ない）
             if(mControl != null && mControl.ismIsFocusable()){
                 // The stored min_flg makes MainActivity hand the next launch to this service and
                 // clear the flag again.
                 mControl.smallWindow();
                 mNowSmallFlg = true; // 最小化フラグを立てる

                 // 最小化フラグの管理
                 SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
                 SharedPreferences.Editor edit = pref.edit();
                 edit.putBoolean("min_flg", true);
                 edit.commit();
             }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);//解除
        // Unregistering matches the registration in onCreate. Each window's onDestroy then runs
        // before the foreground notification is removed.
        closeAllWebWindows();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       // ActivityManagerの取得
        ActivityManager systemService = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);

        // Activityの取得
        final String className;
        try {
            // The class of the top activity of the front task is read first. An empty task list
            // throws IndexOutOfBoundsException and the request is dropped. A null intent, as
            // delivered on a START_STICKY restart, is dropped too.
            className = systemService.getRunningTasks(3)
                    .get(0).topActivity.getClassName();
            // サービスの起動
            if (intent == null) {
                return START_STICKY;
            }
        } catch (IndexOutOfBoundsException e) {
            return START_STICKY;
        }

        // 起動の場合
        boolean first = intent.getBooleanExtra("first_launch", false);
        // first_launch can only raise mFirstFlag here, and startBrowser lowers it after building
        // the first window.
        if (first) {
            mFirstFlag = true; // 一度目の起動
        }

        final String action = intent.getAction();// アクションの取得
        String back = intent.getStringExtra("back");

        // Show and restore requests are ignored while the system chooser, ResolverActivity, is on
        // top, so no window appears over it.
        if ((action.equals("info.valvito.webbrowser.ACTION_SHOW_WINDOW") || action
                .equals("info.valvito.webbrowser.ACTION_RESTORE_WINDOW"))
                && !className
                        .equals("com.android.internal.app.ResolverActivity")) {

            // intent_data is the launch intent forwarded by MainActivity or Preferences, and back
            // is the last URL Preferences sends when it closes.
            startBrowser((Intent) intent.getParcelableExtra("intent_data"), back);
        }

        if (action.equals("info.valvito.webbrowser.ACTION_INVISIBLE_WINDOW")) {
            // Hiding acts on mControl, the window last created by newWindow or passed to mini.
            mControl.hide();
        }

        return START_STICKY;
    }

    // 起動のon
    private void startBrowser(Intent intent, String back) {
        String action = intent.getAction();// アクション取得
        Uri uri = intent.getData();// データ取得
        String from = null;
        if (uri != null) {
            from = uri.toString();
        }

        // A restore request shows the window whose WID matches restore_window_id and loads
        // nothing. An id of -1 or an unknown id does nothing.
        if (action != null
                && action.equals("info.valvito.webbrowser.ACTION_RESTORE_WINDOW")) {
            final WebBrowserControl window = getWindowById(intent.getIntExtra(
                    "restore_window_id", -1));
            if (window != null) {
                window.show();
            }
        } else {
            // A window is created only when none exists. Otherwise the existing mControl is
            // reloaded through onCreate with the new URL.
            if (mWindows.size() < 1) {
                mControl = newWindow();
            }
            // On the first launch the home string (or the link TermsActivity passes on) is used and
            // getUrl is skipped, so minmax_flg is not cleared on that run.
            String lastUrl = "Valvito Home";

            if (!mFirstFlag) {
                // lastUrlの取得
                lastUrl = getUrl(from, back);
            } else if (from != null) {
                // 共有されたリンク
                lastUrl = from;
            }

            // A web search replaces whatever URL was chosen above with the raw query text.
            if (Intent.ACTION_WEB_SEARCH.equals(action)) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                lastUrl = query;
            }

            boolean fromIntent = false;

            if (Intent.ACTION_VIEW.equals(action)) {
                // Event ids are set in this order: G0 or F2 from getUrl, then A2 for a view
                // intent, then F1 after onCreate on the first launch.
                mControl.getWebWindow().mHttpApi.setmEventId("A2");// 外部アプリからの起動の場合
            }

            // A back URL from Preferences marks the load as coming from an intent.
            if(back != null){
                fromIntent = true;
            }
            mControl.onCreate(lastUrl, fromIntent);

            if (mFirstFlag) {
                mControl.getWebWindow().mHttpApi.setmEventId("F1");
                mFirstFlag = false;
            }
            mControl.show();

            // ユーザーIDを取得
            if (mNowSmallFlg) {
                mNowSmallFlg = false;

            } else {
                checkUserInfo();
            }
        }
    }

    // 起動時に読み込むlastUrlを考える
    private String getUrl(String from, String back) {
        // Precedence runs from the startup choice, to back, to the link from another app, each
        // overriding the one before. Example: startup_hp "home", back "b" and from null give "b"
        // with event F2; adding from "f" gives "f".
        String lastUrl;
        SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
        String startup = pref.getString("startup_hp", "continue");
        String homeUrl = pref.getString("homepage", "Valvito Home");
        lastUrl = pref.getString("last_url", "");

        boolean minmaxFlg = pref.getBoolean("minmax_flg", false);

        // minmax_flg and startup_hp "continue" both reopen last_url and fall back to the homepage
        // when it is empty. They differ only in the event id, while any other startup_hp value
        // opens the homepage and sets no id here.
        if (minmaxFlg) {
            // 最小化フラグがついている場合のURL
            if (lastUrl.equals("")) {
                lastUrl = homeUrl;
            }
            mControl.getWebWindow().mHttpApi.setmEventId("G0");
        } else if (startup.equals("continue")) {
            // 続きから起動
            if (lastUrl.equals("")) {
                lastUrl = homeUrl;
            }
            mControl.getWebWindow().mHttpApi.setmEventId("F2");
        } else {
            // ホームからの起動
            lastUrl = homeUrl;
        }

        if (back != null) {
            mControl.getWebWindow().mHttpApi.setmEventId("F2");
            lastUrl = back;
        }

        // 外部から起動された場合のurl
        if (from != null) {
            lastUrl = from;
        }

        // 最小化のフラグを落とす
        SharedPreferences.Editor edit = pref.edit();
        // minmax_flg is cleared on every call, so it affects only one launch.
        edit.putBoolean("minmax_flg", false);
        edit.commit();

        return lastUrl;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mControl != null) {
            // A configuration change such as rotation re-fits only the current window.
            mControl.adjustWindow();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    // トーストの作成
    Toast mToast = null;

    public void toast(String text) {

        // One Toast is created and reused, so a new message replaces the text of one still showing
        // instead of queueing another.
        if (mToast == null) {
            mToast = Toast
                    .makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        }
        mToast.setText(text);
        mToast.show();
    }

    private void closeAllWebWindows() {
        // Removing index 0 until the list is empty avoids iterating over mWindows while
        // deleteWindow removes from it.
        while (mWindows.size() > 0) {
            deleteWindow(mWindows.get(0));
        }
    }

    private void deleteWindow(WebBrowserControl window) {
        // The window is torn down before it leaves the list.
        window.onDestroy();
        mWindows.remove(window);
    }

    public void finish(WebBrowserControl window) {
        deleteWindow(window);
        // Closing any one window stops the whole service, and once it is destroyed, onDestroy
        // closes whatever windows remain.
        stopSelf();
    }

    private WebBrowserControl getWindowById(int windowId) {

        WebBrowserControl result = null;
        // -1 is the missing-id default from startBrowser and matches no window. Otherwise the
        // first window with that WID is returned, or null when none matches.
        if (windowId != -1) {
            Iterator<WebBrowserControl> i = mWindows.iterator();

            while (i.hasNext()) {
                WebBrowserControl window = i.next();
                if (window.getWID() == windowId) {
                    result = window;
                    break;
                }
            }
        }
        return result;
    }

    public boolean isTopWindow(WebBrowserControl windowViewHolder) {

        // Returns true for every window passed in.
        boolean result = true;

        return result;
    }

    public void mini(WebBrowserControl window) {
        // The minimized window becomes mControl, so a later hide or show acts on it.
        mControl = window;
        window.hide();

        mNowSmallFlg = true; // 最小化フラグを立てる

        // 最小化フラグの管理
        SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("min_flg", true);
        edit.commit();
    }

    public void onFocusToWindow(WebBrowserControl windowViewHolder) {
        Iterator<WebBrowserControl> i = mWindows.iterator();
        while (i.hasNext()) {
            WebBrowserControl window = i.next();
            // Every other window loses focusability, and the given window's own focus is left
            // unchanged here.
            if (windowViewHolder != window) {
                window.setWindowFocusable(false);
            }
        }
    }

    private void updateWindowsSettings() {
        Iterator<WebBrowserControl> i = mWindows.iterator();
        while (i.hasNext()) {
            WebBrowserControl window = i.next();
            // Pushes the current window settings to each listed window.
            window.updateWindowSettings();
        }
    }

    private void updateWebviewSettings() {
        Iterator<WebBrowserControl> i = mWindows.iterator();
        while (i.hasNext()) {
            WebBrowserControl window = i.next();
            // Pushes the current WebView settings to each listed window.
            window.updateWebViewSettings();
        }
    }

    private LayoutInflater getLayoutInflator() {
        return (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    private WindowManager getWindowManager() {
        WindowManager systemService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        return systemService;
    }

    // 新しいWebBrowserControlをつくる
    private WebBrowserControl newWindow() {

        WebWindow.InitSettings is = new WebWindow.InitSettings();
        // Windows made here are not always focusable and are marked as service-hosted. Adding to
        // mWindows is what lets closeAllWebWindows and getWindowById reach them.
        is.setIs_focusable_always(false);
        is.setIs_service(true);
        WebBrowserControl wControl = new WebBrowserControl(this, 100, is);
        mWindows.add(wControl);
        return wControl;
    }

    public void startAcitivy(Intent intent) {
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, so the
        // flag is added to the caller's intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    // ユーザーIDを取得する関数
    private void checkUserInfo() {

        SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
        Boolean userinfoFlg = pref.getBoolean("user_info_flg", false);
        // Until user_info_flg is set, the registration view is shown. After that, the stored
        // details are posted on each show until user_info_send_flg is set. Missing values default
        // to sex "3" and an empty year, and the url sent is always empty.
        if (!userinfoFlg) {

            // 情報の登録画面を出す
            mControl.showUserInfo();
        } else {
            // 情報の送信済みかどうかチェック
            Boolean userinfoSendFlg = pref.getBoolean("user_info_send_flg",
                    false);
            if (!userinfoSendFlg) {

                // 情報の送信
                String sex = pref.getString("user_sex", "3");
                String year = pref.getString("user_year", "");
                String url = "";
                String userAgentString = mControl.getWebWindow().getmWebView()
                        .getSettings().getUserAgentString();
                mControl.getWebWindow().mHttpApi.postPersonInfo(sex, year, url,
                        userAgentString);
            }
        }
    }

    // ServiceBinderで、このサービスクラスを返す
    @SuppressWarnings("unused")
    public class ServiceBinder extends Binder {
        /**
         * Lets a same-process client that binds get this service object directly.
         */
        public MainService getService() {
            return MainService.this;
        }
    }
}
