/*
 * WebView that shows page video full screen by laying a black container over the activity's
 * content frame. It remembers the platform callback so it can report when the video view goes
 * away. showCustomView and hideCustomView pair up through three fields that are all set or all
 * null together. inCustomView reports which of those two states holds.
 */
package info.valvito.webbrowser.browser;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/*
 * 全画面ブラウザ(WebViewActivity)のWebView。
 * 動画の全画面表示(カスタムビュー)を画面全体に重ねて表示する。
 */
public class HTML5WebView extends WebView {

	/**
	 * The three fields are set together in showCustomView and cleared together in hideCustomView.
	 */
	private View mCustomView;
	private FrameLayout mCustomViewContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	public HTML5WebView(Context context) {
		super(context);
	}

	/*
	 * WCClientAct.onShowCustomViewから呼ばれる
	 */
	public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// A second request while a custom view is showing is turned down by telling its caller at
		// once that the view is hidden; the current one stays.
		if (mCustomView != null) {
			callback.onCustomViewHidden();
			return;
		}
		// android.R.id.content is the window's content FrameLayout, so the overlay covers the
		// whole activity; this needs the WebView to be attached to an activity window.
		FrameLayout content = (FrameLayout) getRootView().findViewById(android.R.id.content);
		mCustomViewContainer = new FrameLayout(getContext());
		// Black fills whatever the video view does not cover.
		mCustomViewContainer.setBackgroundColor(Color.BLACK);
		mCustomViewContainer.addView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		content.addView(mCustomViewContainer, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mCustomView = view;
		mCustomViewCallback = callback;
	}

	public boolean inCustomView() {
		return (mCustomView != null);
	}

	public void hideCustomView() {
		if (mCustomView == null) {
			return;
		}
		mCustomViewContainer.removeView(mCustomView);
		ViewGroup parent = (ViewGroup) mCustomViewContainer.getParent();
		if (parent != null) {
			parent.removeView(mCustomViewContainer);
		}
		// The callback is kept in a local so the fields are cleared before calling out. If
		// onCustomViewHidden leads back to hideCustomView, mCustomView is already null and the
		// early return stops a second removal.
		WebChromeClient.CustomViewCallback callback = mCustomViewCallback;
		mCustomView = null;
		mCustomViewContainer = null;
		mCustomViewCallback = null;
		callback.onCustomViewHidden();
	}
}
