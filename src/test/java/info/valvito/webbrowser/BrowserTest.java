/*
 * Drives the full-screen WebViewActivity under Robolectric: the URL box, page events, back,
 * forward and home, tabs, and the close and maximise buttons. No page engine runs, so tests feed
 * page events by hand through the WebViewClient and WebChromeClient the activity installed, and
 * pageFinished also pushes the URL into the shadow's history so back and forward have something to
 * walk. Results are read from the URL box, the shadow's last loaded URL, view visibility, the tab
 * strip and shared preferences.
 */
package info.valvito.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/* Issue 4: the full-screen browser (WebViewActivity) and its tabs, jobs 3 and 4. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	/**
	 * The text the URL box shows while the home page is on screen.
	 */
	private static final String HOME = "Valvito Home";
	private static final String A = "http://a.example/one";
	private static final String B = "http://b.example/two";

	/**
	 * The app's own shared preferences: tests set search_engine here and read last_url and
	 * minmax_flg the activity writes.
	 */
	private SharedPreferences pref;
	private WebViewActivity browser;

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		pref = AppUtil.getSharedPreferences(AppDriver.app());
		browser = open();
	}

	@After
	public void tearDown() {
		AppDriver.tearDown();
	}

	private static WebViewActivity open() {
		// Builds and sets up a new activity; the restore test calls it again after close to start
		// the browser a second time.
		return Robolectric.buildActivity(WebViewActivity.class,
				new Intent(AppDriver.app(), WebViewActivity.class)).setup().get();
	}

	private String urlBox() {
		return browser.mUriEditText.getText().toString();
	}

	private String loaded() {
		return shadowOf(browser.mHtml5WebView).getLastLoadedUrl();
	}

	/** Types into the URL box and presses Enter. */
	private void enter(String text) {
		browser.mUriEditText.setText(text);
		// Both the down and the up of Enter are sent.
		browser.mUriEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		browser.mUriEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** The web engine loads the URL in the page view on screen. */
	private void pageFinished(String url) {
		// Acts on the page view currently on screen, so after a tab switch it reports the new
		// tab's page.
		WebView web = browser.mHtml5WebView;
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// Without this entry the engine would have no history, so back would find no earlier page.
		shadowOf(web).pushEntryToHistory(url); // kept in the engine's history
	}

	private void click(int id) {
		browser.findViewById(id).performClick();
	}

	private int visibility(int id) {
		return browser.findViewById(id).getVisibility();
	}

	private LinearLayout tabs() {
		// One child per tab, in opening order; index 0 is the first tab.
		return (LinearLayout) browser.findViewById(R.id.add_tab_area);
	}

	@Test
	public void urlBoxLoadsAUrlAndSearchesWordsWithEachEngine() {
		assertEquals(HOME, urlBox());
		enter(A);
		assertEquals(A, loaded());
		assertEquals(View.VISIBLE, browser.mHtml5WebView.getVisibility());

		enter("red fox");
		// Text with a space is searched, not loaded: with search_engine unset the Google URL is
		// used, and the space becomes %20.
		assertEquals("https://www.google.co.jp/search?q=red%20fox", loaded());
		pref.edit().putString("search_engine", "yahoo").commit();
		enter("red fox");
		assertEquals("https://search.yahoo.com/search?p=red%20fox", loaded());
		pref.edit().putString("search_engine", "bing").commit();
		enter("red fox");
		assertEquals("https://www.bing.com/search?q=red%20fox", loaded());
	}

	@Test
	public void pageEventsShowProgressTitleAndIconAndReloadOrStop() {
		enter(A);
		WebView web = browser.mHtml5WebView;
		shadowOf(web).getWebViewClient().onPageStarted(web, A, null);
		assertEquals(View.VISIBLE, browser.mProgressBar.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(40, browser.mProgressBar.getProgress());
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Page One");
		Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		shadowOf(web).getWebChromeClient().onReceivedIcon(web, icon);
		View tab = tabs().getChildAt(0);
		assertEquals("Page One", ((TextView) tab.findViewById(R.id.title_text)).getText().toString());
		assertEquals(icon, ((BitmapDrawable) ((ImageView) tab.findViewById(R.id.icon_image)).getDrawable()).getBitmap());

		// reload while loading stops, though a tab behind finishes meanwhile
		click(R.id.new_tab);
		WebView behind = browser.mHtml5WebView;
		tabs().getChildAt(0).performClick();
		shadowOf(web).getWebViewClient().onPageStarted(web, B, null);
		shadowOf(behind).getWebViewClient().onPageFinished(behind, A);
		browser.mReloadBtn.performClick();
		// Reload while the shown tab is still loading acts as stop: the last load stays A, and the
		// behind tab finishing does not count as this tab loaded.
		assertEquals(A, loaded());
		shadowOf(web).getWebViewClient().onPageFinished(web, B);
		assertEquals(View.GONE, browser.mProgressBar.getVisibility());
		// Finishing the shown page hides the progress bar and stores its URL as last_url.
		assertEquals(B, pref.getString("last_url", ""));
		// reload when loaded loads the page again
		browser.mReloadBtn.performClick();
		assertEquals(B, loaded());
	}

	@Test
	public void backAndForwardAcrossPagesAndTheHomePage() {
		assertEquals(View.INVISIBLE, visibility(R.id.back_button));
		enter(A);
		pageFinished(A);
		enter(B);
		pageFinished(B);
		assertEquals(View.VISIBLE, visibility(R.id.back_button));

		click(R.id.back_button); // the engine goes back from B to A
		// The first back goes back in the engine's history; the second, from the first page,
		// returns to the home page and hides the page view.
		assertEquals(A, browser.mHtml5WebView.getUrl());
		click(R.id.back_button); // then to the home page
		assertEquals(HOME, urlBox());
		assertEquals(View.GONE, browser.mHtml5WebView.getVisibility());
		assertEquals(View.INVISIBLE, visibility(R.id.back_button));

		click(R.id.forward_button);
		assertEquals(A, loaded());
		assertEquals(View.VISIBLE, browser.mHtml5WebView.getVisibility());
		assertEquals(View.VISIBLE, visibility(R.id.forward_button));

		// home button from a page, again on the home page, and back again: only the page shows
		click(R.id.home_button);
		click(R.id.home_button);
		assertEquals(HOME, urlBox());
		click(R.id.back_button);
		assertEquals(A, loaded());
		pageFinished(A);
		// After home, home and back, web_area must show a single view, the page, with no home-page
		// view left over it.
		assertEquals(1, AppDriver.shownIn((ViewGroup) browser.findViewById(R.id.web_area)));

		// once a second tab has existed, a page opened from the home page still goes back to it
		click(R.id.new_tab);
		tabs().getChildAt(0).performClick();
		click(R.id.home_button);
		enter(B);
		pageFinished(B);
		click(R.id.back_button);
		assertEquals(HOME, urlBox());
		// a new tab, the first tab's home page again, and a page from there: only the page shows
		click(R.id.new_tab);
		tabs().getChildAt(0).performClick();
		enter(A);
		assertEquals(1, AppDriver.shownIn((ViewGroup) browser.findViewById(R.id.web_area)));
	}

	@Test
	public void backKeyEndsVideoFullScreenThenGoesBackThenLeaves() {
		enter(A);
		pageFinished(A);
		enter(B);
		pageFinished(B);
		// Enters video full screen with a no-op callback; the first back only leaves it, without
		// changing the page.
		shadowOf(browser.mHtml5WebView).getWebChromeClient().onShowCustomView(new View(browser), () -> { });
		backKey();
		assertFalse(browser.mHtml5WebView.inCustomView());
		assertEquals(B, browser.mHtml5WebView.getUrl());
		backKey();
		assertEquals(A, browser.mHtml5WebView.getUrl());
		backKey();
		assertEquals(HOME, urlBox());
		assertFalse(browser.isFinishing());
		backKey(); // nothing to go back to: the browser closes
		assertTrue(browser.isFinishing());
	}

	private void backKey() {
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void newTabsUpToEightThenSwitchAndClose() {
		enter(A);
		pageFinished(A);
		WebView first = browser.mHtml5WebView;
		// Seven clicks open tabs 2 to 8, for eight in all.
		for (int i = 2; i <= 8; i++) {
			click(R.id.new_tab);
		}
		assertEquals(8, tabs().getChildCount());
		assertEquals(HOME, urlBox());
		assertNotSame(first, browser.mHtml5WebView);

		click(R.id.new_tab);
		assertEquals(8, tabs().getChildCount());
		// A ninth tab is refused with the limit toast, and the strip stays at eight.
		assertEquals(AppDriver.app().getString(R.string.tab_limit), ShadowToast.getTextOfLatestToast());

		tabs().getChildAt(0).performClick();
		assertEquals(A, urlBox());
		assertEquals(first, browser.mHtml5WebView);
		assertEquals(View.VISIBLE, first.getVisibility());

		tabs().getChildAt(0).findViewById(R.id.tab_close).performClick();
		assertEquals(7, tabs().getChildCount());
		assertEquals(HOME, urlBox());
		// Closing the shown first tab switches to the next one, whose ID is "002" and which shows
		// the home page.
		assertEquals("002", browser.getCurrentTabID());
	}

	@Test
	public void closeStoresTheTabsAndTheNextStartRestoresThem() {
		enter(A);
		pageFinished(A);
		click(R.id.new_tab);
		enter(B);
		pageFinished(B);
		tabs().getChildAt(0).performClick();
		// Tab 0 is made current before closing, so the restored browser must start on it, with A,
		// rather than on the last tab opened.
		click(R.id.close_button);
		assertTrue(browser.isFinishing());

		browser = open();
		AppDriver.enginesFinish((ViewGroup) browser.findViewById(R.id.web_area));
		assertEquals(2, tabs().getChildCount());
		assertEquals(A, urlBox());
		// After the restart each tab has loaded its stored URL again, checked for tab 1 by
		// switching to it.
		assertEquals(A, loaded());
		tabs().getChildAt(1).performClick();
		assertEquals(B, urlBox());
		assertEquals(B, loaded());
	}

	@Test
	public void maximiseHandsThePageOverToTheFloatingWindow() {
		enter(A);
		pageFinished(A);
		click(R.id.maximization_button);
		assertTrue(browser.isFinishing());
		// Maximise finishes the activity, stores minmax_flg and the current URL, and asks for the
		// window service.
		assertTrue(pref.getBoolean("minmax_flg", false));
		assertEquals(A, pref.getString("last_url", ""));

		Intent show = AppDriver.nextService();
		assertEquals("info.valvito.webbrowser.ACTION_SHOW_WINDOW", show.getAction());
		AppDriver.startService(show);
		WebView web = info.valvito.webbrowser.browser.WebWindow.getInstance().getmWebView();
		// Once the service starts the window, a page start in its web view shows the same URL in
		// the window's own URL box.
		shadowOf(web).getWebViewClient().onPageStarted(web, A, null);
		assertEquals(A, info.valvito.webbrowser.browser.WebWindow.getInstance().getmUriEditText().getText().toString());
	}
}
