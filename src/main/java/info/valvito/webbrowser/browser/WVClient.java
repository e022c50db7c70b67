/*
 * Page client for one tab of the floating-window browser. shouldOverrideUrlLoading sends store
 * links to an outside app and marks in-page navigation. The start and finish callbacks keep
 * TabInfo's URL, progress bar and referer current, and change the window's loading state and URL
 * box only for the tab on screen. After each finished page it saves the last URL, posts the browse
 * history and refreshes the history icon. setTabInfo must be called before any load.
 */
package info.valvito.webbrowser.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import info.valvito.webbrowser.AppUtil;

/*
 * WebWindowのタブ一つ分のWebViewClient
 */
public class WVClient extends WebViewClient {

    private WebWindow mWebWindow;
    private String mTag;
    private TabInfo mTabInfo;

    public WVClient(WebWindow webWindow) {
        mWebWindow = webWindow;
    }

    public void setTabInfo(String tag, TabInfo tab) {
        mTag = tag;
        mTabInfo = tab;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (AppUtil.checkMarketUrl(url)) {
            // ストアのリンクはストアアプリで開く
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The window's context need not be an activity, and starting an activity from a
            // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mWebWindow.getmContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
            // True stops the WebView from loading the market: URL itself, even when no store app
            // could take it.
            return true;
        }
        // ページ内のリンク
        mWebWindow.mHttpApi.setmEventId("B0");
        // Every other link sets the event id "B0" on the shared HttpApi, and false lets the
        // WebView load it.
        return false;
    }

    // 表示中のタブか
    private boolean isCurrentTab(WebView view) {
        return view == mWebWindow.getmWebView();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mTabInfo.setUrl(url);
        mTabInfo.getProgressBar().setVisibility(View.VISIBLE);
        if (isCurrentTab(view)) {
            mWebWindow.setmIsLoading(true);
            mWebWindow.getmProgressBar().setProgress(0);
            mWebWindow.getmProgressBar().setVisibility(View.VISIBLE);
            // The URL box gets the display form of the internal URL.
            mWebWindow.setUrlBoxText(mWebWindow.toDisplayUrlFromInternalUrl(url));
        } else {
            // 表示中でないタブはURL欄を変えない(復元中は呼び出し回数だけ数えられる)
            mWebWindow.setUrlBoxText(null);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mTabInfo.setUrl(url);
        mTabInfo.getProgressBar().setVisibility(View.GONE);
        // getTitle can be null; the tab then keeps its previous title.
        String title = view.getTitle();
        if (title != null) {
            mWebWindow.setWebTitle(mTabInfo, title);
        }
        if (isCurrentTab(view)) {
            mWebWindow.setmIsLoading(false);
            mWebWindow.getmProgressBar().setVisibility(View.GONE);
            // 次回起動時に開くURL
            SharedPreferences pref = AppUtil.getSharedPreferences(mWebWindow.getmContext());
            SharedPreferences.Editor edit = pref.edit();
            // Only the tab on screen writes last_url, so a background tab that finishes later does
            // not replace it.
            edit.putString("last_url", url);
            edit.commit();
        }

        // 閲覧履歴を送り、リファラを進める
        String referer = mWebWindow.getReferer(mTag);
        String userAgent = view.getSettings().getUserAgentString();
        mWebWindow.mHttpApi.postBrowseHistory(url, referer, userAgent, mTag);
        mTabInfo.setReferer(url);

        if (mTabInfo.isClearFlag()) {
            // ホーム画面より前のページに戻らないよう、WebViewの履歴を消す
            view.clearHistory();
            // The flag is reset after one use, so only the first finished page after leaving home
            // clears the list.
            mTabInfo.setClearFlag(false);
        }
        // Called last, after the history may have been cleared, so the icon reflects the current
        // back/forward state.
        mWebWindow.setHistoryIcon();
    }
}
