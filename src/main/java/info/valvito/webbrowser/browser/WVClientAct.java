/*
 * Counterpart of WVClient for WebViewActivity. It sends store links out, marks in-page navigation,
 * keeps each tab's URL, progress bar and referer current, and changes the activity's loading state
 * and URL box only for the tab on screen. Each finished page also saves last_url when shown, posts
 * the browse history with the tab's stored referer, and refreshes the history icon. setTabInfo
 * must come first, since every callback uses mTabInfo.
 */
package info.valvito.webbrowser.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import info.valvito.webbrowser.AppUtil;
import info.valvito.webbrowser.WebViewActivity;

/*
 * 全画面ブラウザ(WebViewActivity)のWebViewClient。タブごとに作られる。
 */
public class WVClientAct extends WebViewClient {

	private WebViewActivity mActivity;
	private String mTabKey;
	private TabInfo mTabInfo;

	public WVClientAct(WebViewActivity activity) {
		mActivity = activity;
	}

	public void setTabInfo(String tabKey, TabInfo tabInfo) {
		mTabKey = tabKey;
		mTabInfo = tabInfo;
	}

	// 表示中のタブか
	private boolean isCurrentTab(WebView view) {
		return view == mActivity.mHtml5WebView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (AppUtil.checkMarketUrl(url)) {
			// ストアのリンクはストアアプリで開く
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				// Started from the activity itself, so no new-task flag is needed.
				mActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				//マーケットのアプリがないとき
			}
			// True stops the WebView from loading the market: URL, even when startActivity failed.
			return true;
		}
		// ページ内のリンクからの遷移
		mActivity.mHttpApi.setmEventId("B0");
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		mTabInfo.setUrl(url);
		mTabInfo.getProgressBar().setVisibility(View.VISIBLE);
		// Compared by identity with the activity's shown WebView; other tabs never change the
		// shared bar or loading state.
		if (isCurrentTab(view)) {
			mActivity.setmIsLoading(true);
			mActivity.mProgressBar.setProgress(0);
			mActivity.mProgressBar.setVisibility(View.VISIBLE);
			mActivity.setUrlBoxText(mActivity.toDisplayUrlFromInternalUrl(url));
		} else {
			// 表示中でないタブはURL欄を変えない（復元中は呼び出し回数だけ数えられる）
			mActivity.setUrlBoxText(null);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		mTabInfo.setUrl(url);
		mTabInfo.getProgressBar().setVisibility(View.GONE);
		String title = view.getTitle();
		// A null title leaves the tab's earlier title in place.
		if (title != null) {
			mActivity.setWebTitle(mTabInfo, title);
		}
		if (isCurrentTab(view)) {
			mActivity.setmIsLoading(false);
			mActivity.mProgressBar.setVisibility(View.GONE);
			// 次回起動時に開くURL
			SharedPreferences pref = AppUtil.getSharedPreferences(mActivity);
			Editor edit = pref.edit();
			// Only the shown tab's URL is saved for the next launch.
			edit.putString("last_url", url);
			edit.commit();
		}
		// 閲覧履歴を送り、リファラを進める
		mActivity.mHttpApi.postBrowseHistory(url, mTabInfo.getReferer(),
				view.getSettings().getUserAgentString(), mTabKey);
		// Run after the post, so the post used the previous page as referer: loading A then B
		// posts B with A; a tab's first page posts whatever referer the tab held before.
		mTabInfo.setReferer(url);
		if (mTabInfo.isClearFlag()) {
			// ホーム画面より前のページに戻らないよう、WebViewの履歴を消す
			view.clearHistory();
			mTabInfo.setClearFlag(false);
		}
		// Called after the possible clearHistory, so the icon matches the cleared list.
		mActivity.setHistoryIcon();
	}
}
