/*
 * Owns one floating browser window: a Dialog shown as a TYPE_PHONE system window, and the
 * WebWindow drawn into it. Calls from MainService are passed down to WebWindow. WebWindow calls
 * back up for its inflater, content view, window attributes and flags, and to tell the service
 * about focus, minimizing and finishing. The dialog has to exist before WebWindow is built, and
 * onDestroy ends WebWindow before dismissing the dialog. Key, touch, back and context-menu events
 * reach WebWindow through the inner dialog class.
 */
package info.valvito.webbrowser.browser;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import info.valvito.webbrowser.MainService;
import info.valvito.webbrowser.R;
import info.valvito.webbrowser.menu.UserAccountDialog;

/*
 * フローティングウィンドウのブラウザ(MainServiceが保持する)
 * WebWindowの表示先のウィンドウ(Dialog, TYPE_PHONE)を持ち、MainServiceとWebWindowの間の呼び出しを仲介する
 */
public class WebBrowserControl {

    private MainService mService;
    /**
     * Window id from the service; returned by getWID.
     */
    private int mWID;
    private WindowDialog mDialog;
    private WebWindow mWebWindow;

    public WebBrowserControl(MainService service, int wid, WebWindow.InitSettings settings) {
        mService = service;
        mWID = wid;

        // WebWindowのコンストラクタがgetLayoutInflater/setContentViewを呼ぶので先にウィンドウを作る
        mDialog = new WindowDialog(service, R.style.Theme_CustomProgressDialog);
        // Not cancelable, so the dialog never closes itself on back or an outside touch.
        mDialog.setCancelable(false);
        // TYPE_PHONE lets a window opened from a service context, which has no activity token,
        // show over other apps; Android only allows this with the overlay permission.
        mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);

        mWebWindow = new WebWindow(this, service, wid, settings);
    }

    public WebWindow getWebWindow() {
        return mWebWindow;
    }

    public int getWID() {
        return mWID;
    }

    /* ---- MainServiceから ---- */

    public void onCreate(String url, boolean restore) {
        mWebWindow.onCreate(url, restore);
    }

    public void show() {
        mWebWindow.show();
        // Showing also makes this window the focused one: the service is told first, then
        // WebWindow becomes focusable.
        focusToWindow();
    }

    public void hide() {
        mWebWindow.hide();
    }

    public void smallWindow() {
        mWebWindow.smallWindow();
    }

    public void adjustWindow() {
        mWebWindow.adjustWindow();
    }

    public void setWindowFocusable(boolean flg) {
        mWebWindow.setWindowFocusable(flg);
    }

    public boolean ismIsFocusable() {
        return mWebWindow.ismIsFocusable();
    }

    public void updateWindowSettings() {
        mWebWindow.updateWindowSettings();
    }

    public void updateWebViewSettings() {
        mWebWindow.updateWebViewSettings();
    }

    public void onDestroy() {
        mWebWindow.onDestroy();
        // WebWindow is torn down first, while its views are still inside the dialog.
        mDialog.dismiss();
    }

    // ユーザー情報の登録画面
    public void showUserInfo() {
        UserAccountDialog dialog = new UserAccountDialog(mService, mWebWindow);
        dialog.showAuto();
    }

    /* ---- WebWindowから ---- */

    public LayoutInflater getLayoutInflater() {
        return mDialog.getLayoutInflater();
    }

    public void setContentView(View view) {
        mDialog.setContentView(view);
    }

    public WindowManager.LayoutParams getWindowParams() {
        // Returns the window's attribute object; changes to it take effect once they are passed
        // back through updateWindowParams.
        return mDialog.getWindow().getAttributes();
    }

    public void updateWindowParams(WindowManager.LayoutParams params) {
        mDialog.getWindow().setAttributes(params);
    }

    public void addFlags(int flags) {
        mDialog.getWindow().addFlags(flags);
    }

    public void clearFlags(int flags) {
        mDialog.getWindow().clearFlags(flags);
    }

    public void showDialog() {
        mDialog.show();
    }

    public void hideDialog() {
        // hide keeps the dialog and its views, unlike dismiss, so showDialog can bring them back.
        mDialog.hide();
    }

    // ウィンドウを付け直して一番上にする(タッチの処理中に外すとキャンセルがまた届くので、処理の後で)
    public void bringToTopWindow() {
        // Posted to the decor view, so it runs after the current touch event is done. isShowing
        // skips a window that was hidden or dismissed meanwhile. Dismissing and showing again adds
        // the window anew, placing it above the other windows of its type.
        mDialog.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                    mDialog.show();
                }
            }
        });
    }

    public void focusToWindow() {
        mService.onFocusToWindow(this);
        mWebWindow.setWindowFocusable(true);
    }

    public boolean isTopWindow() {
        return mService.isTopWindow(this);
    }

    // 最小化(非表示)をサービスに伝える
    public void sendServiceSmall() {
        mService.mini(this);
    }

    public void finish() {
        mService.finish(this);
    }

    /*
     * WebWindowを表示するウィンドウ。キーとタッチをWebWindowに渡す
     */
    class WindowDialog extends Dialog {

        public WindowDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // 戻るキーは押下時に一度だけ処理する(WebViewActivity.onKeyDownと同じ)
            if (event.getAction() == KeyEvent.ACTION_DOWN && mWebWindow.dispatchKeyEvent(event)) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Touches that WebWindow consumes never reach the dialog's own views.
            if (mWebWindow.dispatchTouchEvent(event)) {
                return true;
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        public void onBackPressed() {
            // 読み込み中の戻るキー(読み込みの停止)
            mWebWindow.onBackPressed();
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // Items WebWindow does not claim fall back to the default handling.
            if (mWebWindow.onContextItemSelected(item)) {
                return true;
            }
            return super.onContextItemSelected(item);
        }
    }
}
