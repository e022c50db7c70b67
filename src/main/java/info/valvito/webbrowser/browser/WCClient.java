/*
 * Chrome client for one tab of the floating-window browser. It sends progress, title and icon to
 * the tab's own views through its TabInfo, and copies progress to the window's shared bar when
 * this tab is the one on screen. Full-screen video requests go to the window. setTabInfo must run
 * before any page loads, because every callback uses mTabInfo without a null check.
 */
package info.valvito.webbrowser.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/*
 * WebWindowのタブ一つ分のWebChromeClient
 */
public class WCClient extends WebChromeClient {

    private WebWindow mWebWindow;
    private TabInfo mTabInfo;

    public WCClient(WebWindow webWindow) {
        mWebWindow = webWindow;
    }

    public void setTabInfo(TabInfo tab) {
        mTabInfo = tab;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The tab's own bar always gets the progress; the window bar gets it only below, for the
        // shown tab.
        mTabInfo.getProgressBar().setProgress(newProgress);

        // 表示中のタブならウィンドウのプログレスバーにも出す
        if (view == mWebWindow.getmWebView()) {
            mWebWindow.getmProgressBar().setProgress(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        mWebWindow.setWebTitle(mTabInfo, title);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        mWebWindow.setWebIcon(mTabInfo, icon);
    }

    // 動画の全画面表示
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        mWebWindow.showCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        mWebWindow.hideCustomView();
    }
}
