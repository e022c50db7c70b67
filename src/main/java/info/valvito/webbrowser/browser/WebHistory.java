/*
 * Keeps, per tab tag, a list of entries plus an index. add replaces an entry of the same kind, so
 * adjacent entries always alternate between the home marker and a page entry. setCurrentTab has to
 * be called before the other methods, which all act on the current tab and return null or true
 * without one. back and forward give a target only when the WebView itself cannot move. leavePage
 * stores the WebView's real URL before the index leaves a page entry.
 */
package info.valvito.webbrowser.browser;

import android.text.TextUtils;
import android.webkit.WebView;

import info.valvito.webbrowser.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * タブごとの閲覧履歴（goBrowsingで開いたもの）。
 * ホーム画面"Valvito Home"はWebViewの履歴に残らないので、ホームとページの前後はここで持つ。
 * ページが続く間の戻る/進むはWebView自身の履歴に任せる（back/forwardはnullを返す）。
 * 続けて開いたページは一つの項目にまとめる（ホームから出た後、WebViewの履歴は一度消される）。
 */
public class WebHistory {

	private static final String HOME = "Valvito Home";

	private static class TabHistory {
		WebView webView;
		ArrayList<String> list = new ArrayList<String>();
		/**
		 * -1 means the list is empty; otherwise index points at the entry on screen.
		 */
		int index = -1;
	}

	/**
	 * Keyed by tab tag; a tab's list is kept when another tab becomes current.
	 */
	private HashMap<String, TabHistory> mTabs = new HashMap<String, TabHistory>();
	private TabHistory mCurrent;

	/*
	 * 表示中のタブを切り替える（初めてのタブなら履歴を作る）
	 */
	public void setCurrentTab(String tag, WebView webView) {
		TabHistory tab = mTabs.get(tag);
		if (tab == null) {
			tab = new TabHistory();
			mTabs.put(tag, tab);
		}
		tab.webView = webView;
		mCurrent = tab;
	}

	/*
	 * 表示するもの（URL・検索語・ホーム）を追加する。進む側の履歴は捨てる。
	 */
	public void add(String url) {
		TabHistory tab = mCurrent;
		if (tab == null || TextUtils.isEmpty(url) || AppUtil.checkMarketUrl(url)) {
			// 空文字やストアのリンクは画面が変わらないので残さない
			return;
		}
		// Drops every entry after index, so a new entry ends the forward history.
		while (tab.list.size() > tab.index + 1) {
			tab.list.remove(tab.list.size() - 1);
		}
		// For example, [Home, "a.com"] at index 1 with add("b.com") becomes [Home, "b.com"].
		// add(HOME) instead gives [Home, "a.com", Home] at index 2, with "a.com" first updated by
		// leavePage.
		if (tab.index >= 0 && isHome(tab.list.get(tab.index)) == isHome(url)) {
			// ページからページ（WebViewの履歴が持つ）、ホームからホームは置き換える
			tab.list.set(tab.index, url);
		} else {
			leavePage(tab);
			tab.list.add(url);
			tab.index++;
		}
	}

	/*
	 * 戻り先。WebViewが戻れる時・戻り先がない時はnull
	 */
	public String back() {
		TabHistory tab = mCurrent;
		// On a page the WebView's own back comes first, and null tells the caller to use it. For
		// example, [Home, p] at index 1 with canGoBack false returns Home and moves to index 0. On
		// home, the WebView's history is ignored.
		if (tab == null || (!onHome(tab) && tab.webView.canGoBack()) || tab.index <= 0) {
			return null;
		}
		leavePage(tab);
		tab.index--;
		return tab.list.get(tab.index);
	}

	/*
	 * 進み先。WebViewが進める時・進み先がない時はnull
	 */
	public String forward() {
		TabHistory tab = mCurrent;
		// Mirrors back: from [Home, p] at index 0, this returns p, which leavePage skipped because
		// index 0 is home.
		if (tab == null || (!onHome(tab) && tab.webView.canGoForward())
				|| tab.index >= tab.list.size() - 1) {
			return null;
		}
		leavePage(tab);
		tab.index++;
		return tab.list.get(tab.index);
	}

	/*
	 * これ以上戻れないか
	 */
	public boolean isFirst() {
		TabHistory tab = mCurrent;
		if (tab == null) {
			return true;
		}
		if (!onHome(tab) && tab.webView.canGoBack()) {
			return false;
		}
		// Agrees with back: true exactly when back would return null.
		return tab.index <= 0;
	}

	/*
	 * これ以上進めないか
	 */
	public boolean isLast() {
		TabHistory tab = mCurrent;
		if (tab == null) {
			return true;
		}
		if (!onHome(tab) && tab.webView.canGoForward()) {
			return false;
		}
		// Agrees with forward: true exactly when forward would return null.
		return tab.index >= tab.list.size() - 1;
	}

	/*
	 * 全タブの履歴を消す
	 */
	@Override
	public void finalize() {
		// After this, add, back and forward do nothing until setCurrentTab is called again.
		mTabs.clear();
		mCurrent = null;
	}

	private static boolean isHome(String url) {
		return HOME.equals(url);
	}

	private static boolean onHome(TabHistory tab) {
		return tab.index >= 0 && isHome(tab.list.get(tab.index));
	}

	/*
	 * ページからホームへ移る前に、WebViewが今表示しているURLを覚えておく（ホームから戻って来る先）
	 */
	private static void leavePage(TabHistory tab) {
		if (tab.index >= 0 && !onHome(tab)) {
			// getUrl can be null before anything has loaded; the stored entry then stays as it
			// was.
			String url = tab.webView.getUrl();
			if (url != null) {
				tab.list.set(tab.index, url);
			}
		}
	}
}
