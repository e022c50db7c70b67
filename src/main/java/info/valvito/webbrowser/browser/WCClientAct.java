/*
 * Counterpart of WCClient for WebViewActivity. Each tab's chrome callbacks update that tab's views
 * through TabInfo and copy progress to the activity's bar when the tab is on screen. Full-screen
 * video goes to the tab's own HTML5WebView. setTabInfo has to run before loading, since every
 * callback dereferences mTabInfo.
 */
package info.valvito.webbrowser.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import info.valvito.webbrowser.WebViewActivity;

/*
 * 全画面ブラウザ(WebViewActivity)のWebChromeClient。タブごとに作られる。
 */
public class WCClientAct extends WebChromeClient {

	private WebViewActivity mActivity;
	private TabInfo mTabInfo;

	public WCClientAct(WebViewActivity activity) {
		mActivity = activity;
	}

	public void setTabInfo(TabInfo tabInfo) {
		mTabInfo = tabInfo;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		mTabInfo.getProgressBar().setProgress(newProgress);
		// Identity check against the WebView the activity is showing.
		if (view == mActivity.mHtml5WebView) {
			mActivity.mProgressBar.setProgress(newProgress);
		}
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		mActivity.setWebTitle(mTabInfo, title);
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		super.onReceivedIcon(view, icon);
		mActivity.setWebIcon(mTabInfo, icon);
	}

	// 動画の全画面表示
	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		((HTML5WebView) mTabInfo.getView()).showCustomView(view, callback);
	}

	/**
	 * Hiding goes to the same tab view that showCustomView used, which holds the stored container
	 * and callback.
	 */
	@Override
	public void onHideCustomView() {
		((HTML5WebView) mTabInfo.getView()).hideCustomView();
	}
}
