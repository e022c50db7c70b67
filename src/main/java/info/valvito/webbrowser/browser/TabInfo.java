/*
 * Per-tab record shared by the window classes and the per-tab web clients. It holds the views that
 * make up the tab and its tab-strip entry, plus the URL, referer and history-clear flag that the
 * clients update as pages start and finish.
 */
package info.valvito.webbrowser.browser;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/*
 * タブ一つ分の情報
 */
public class TabInfo {

	/**
	 * The tab's page view; WCClientAct casts it to HTML5WebView for full-screen video.
	 */
	private View mView;
	private View mHomeView;
	private ImageView mIconView;
	private ProgressBar mProgressBar;
	private TextView mTitleView;
	/**
	 * Set on every page start and finish, so it holds the latest URL this tab began or completed.
	 */
	private String mUrl;
	/**
	 * After each finished page the clients store that page's URL here, so when the next page
	 * finishes it still holds the previous one.
	 */
	private String mReferer;
	// ホーム画面から出た後、次の読み込み完了でWebViewの履歴を一度消す
	private boolean mClearFlag;

	public View getView() {
		return mView;
	}

	public void setView(View view) {
		mView = view;
	}

	public View getHomeView() {
		return mHomeView;
	}

	public void setHomeView(View homeView) {
		mHomeView = homeView;
	}

	public ImageView getIconView() {
		return mIconView;
	}

	public void setIconView(ImageView iconView) {
		mIconView = iconView;
	}

	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		mProgressBar = progressBar;
	}

	public TextView getTitleView() {
		return mTitleView;
	}

	public void setTitleView(TextView titleView) {
		mTitleView = titleView;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getReferer() {
		return mReferer;
	}

	public void setReferer(String referer) {
		mReferer = referer;
	}

	public boolean isClearFlag() {
		return mClearFlag;
	}

	public void setClearFlag(boolean clearFlag) {
		mClearFlag = clearFlag;
	}
}
