/*
 * Robolectric tests of the history list, the settings screen (the Preferences activity) and
 * themes, built on helpers shared with BookmarkTest (menu, choose, alert, ok, tap, idle, str). The
 * menu's settings entry leaves the browser finishing and starts Preferences. settingsStarted picks
 * up that start from AppDriver.nextActivity and builds the screen, click taps a preference row by
 * its key, and leave presses Back and ends the screen. Changed settings are checked in the next
 * browser, which AppDriver.startNext builds after leaving, not in the browser that opened the
 * screen.
 */
package info.valvito.webbrowser;

import static info.valvito.webbrowser.BookmarkTest.alert;
import static info.valvito.webbrowser.BookmarkTest.choose;
import static info.valvito.webbrowser.BookmarkTest.idle;
import static info.valvito.webbrowser.BookmarkTest.menu;
import static info.valvito.webbrowser.BookmarkTest.ok;
import static info.valvito.webbrowser.BookmarkTest.str;
import static info.valvito.webbrowser.BookmarkTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import info.valvito.webbrowser.browser.WebWindow;
import info.valvito.webbrowser.menu.CustomData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/* Jobs 9 (history list), 10 (settings screen) and 19 (themes). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	@After
	public void tearDown() {
		AppDriver.tearDown();
	}

	/** The full-screen browser as MainActivity starts it. */
	static WebViewActivity browser() {
		return Robolectric.buildActivity(WebViewActivity.class,
				new Intent(AppDriver.app(), WebViewActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
	}

	static SharedPreferences prefs() {
		return AppUtil.getSharedPreferences(AppDriver.app());
	}

	/** What the settings menu's "Settings" entry started (the browser has closed itself). */
	static ActivityController<Preferences> settingsStarted() {
		// The intent the app started next; any screen other than Preferences fails the test here.
		Intent intent = AppDriver.nextActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		ActivityController<Preferences> c = Robolectric.buildActivity(Preferences.class, intent).setup();
		// Lets work posted while the screen was building finish before rows are tapped.
		idle();
		return c;
	}

	static ActivityController<Preferences> openSettings(WebViewActivity browser) {
		// The settings entry yields no list dialog; instead the browser must be finishing.
		assertNull(menu(browser, R.string.setting));
		assertTrue(browser.isFinishing());
		return settingsStarted();
	}

	/** Taps a setting's row on the settings screen. */
	static void click(ActivityController<Preferences> c, String key) {
		ListView list = c.get().getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Rows are matched by preference key, not by title, and rows that are not preferences
			// are skipped.
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		fail("no setting " + key);
	}

	/** Leaves the settings screen with Back. */
	static void leave(ActivityController<Preferences> c) {
		// Back runs first so the screen's own leaving logic runs; the controller then ends the
		// lifecycle, and whatever the screen started is read afterwards through AppDriver.
		c.get().onBackPressed();
		c.pause().stop().destroy();
	}

	static void enter(WebViewActivity b, String text) {
		b.mUriEditText.setText(text);
		// Enter is sent as a down and up pair, the way a key press arrives.
		b.mUriEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		b.mUriEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	static String loaded(WebViewActivity b) {
		return shadowOf(b.mHtml5WebView).getLastLoadedUrl();
	}

	static int resOf(View v) {
		// The resource id the view's background was created from; theme checks compare these ids.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	static int imageOf(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	// ---- jobs ----

	@Test
	public void historyListNewestFirstAndEmpty() {
		WebViewActivity b = browser();
		ListView list = menu(b, R.string.open_history);
		// With no history the list is empty and a toast is shown.
		assertEquals(0, list.getCount());
		assertEquals(str(R.string.no_history), ShadowToast.getTextOfLatestToast());
		final Dialog empty = ShadowDialog.getLatestDialog();
		// The empty dialog closes by itself; waiting for that keeps the next lookup from finding
		// it.
		AppDriver.waitUntil(() -> !empty.isShowing());

		// the pages the web engine went through
		ShadowWebView engine = shadowOf(b.mHtml5WebView);
		for (String url : new String[] { "http://a.example/", "http://b.example/", "http://c.example/" }) {
			// Pushed in visiting order a, b, c.
			engine.pushEntryToHistory(url);
		}
		list = menu(b, R.string.open_history);
		List<String> urls = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			urls.add(((CustomData) list.getItemAtPosition(i)).getUrl());
		}
		// Newest first: the reverse of visiting order.
		assertEquals(List.of("http://c.example/", "http://b.example/", "http://a.example/"), urls);
		tap(list, "http://b.example/");
		assertEquals("http://b.example/", loaded(b));
		// Choosing an entry loads it and closes the list.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void settingsChangeWhatTheBrowserDoes() {
		ActivityController<Preferences> c = openSettings(browser());
		c.pause().stop().restart().start().resume(); // the Home key and back: settings stay open
		// Coming back to the screen started nothing else.
		assertNull(AppDriver.nextActivity());
		click(c, "search_engine");
		choose("Bing");
		click(c, "homepage");
		// The custom option is picked before its URL field is filled.
		alert().findViewById(R.id.custom).performClick();
		((EditText) alert().findViewById(R.id.custom_url)).setText("http://home.example/");
		ok();
		// One tap on user_agent is enough for the next browser's agent string to contain a desktop
		// Linux token.
		click(c, "user_agent");
		click(c, "startup_hp");
		choose(str(R.string.open_hp));
		assertEquals(str(R.string.open_hp), c.get().findPreference("startup_hp").getSummary());
		leave(c);

		WebViewActivity b = AppDriver.startNext(WebViewActivity.class);
		assertTrue(b.mHtml5WebView.getSettings().getUserAgentString().contains("X11; Linux x86_64"));
		enter(b, "red cats");
		// The search text is URL-encoded with %20 for the space.
		assertEquals("https://www.bing.com/search?q=red%20cats", loaded(b));
		b.findViewById(R.id.home_button).performClick();
		assertEquals("http://home.example/", loaded(b));
		// The browser is closed so the next start shows the startup page setting.
		b.findViewById(R.id.close_button).performClick();

		// startup page "home page": the next start opens the custom home page, not the last tabs
		assertEquals("http://home.example/", loaded(browser()));

		// the home page set back to the default
		c = openSettings(browser());
		click(c, "homepage");
		alert().findViewById(R.id.valvito).performClick();
		ok();
		// The default choice stores this label, not a URL.
		assertEquals("Valvito Home", prefs().getString("homepage", null));
	}

	@Test
	public void clearHistoryCacheAndCookiesOnTheNextStart() {
		// A cookie is set before the settings are changed so the next start can be seen removing
		// it.
		CookieManager.getInstance().setCookie("http://site.example/", "k=v");
		ActivityController<Preferences> c = openSettings(browser());
		click(c, "clear_history");
		// Clearing history confirms with a toast at once; the clearing itself happens at the next
		// start.
		assertEquals(str(R.string.history_clear_completed), ShadowToast.getTextOfLatestToast());
		click(c, "clear_cache");
		click(c, "clear_cookie");
		assertEquals(str(R.string.cookie_clear_completed), ShadowToast.getTextOfLatestToast());
		leave(c);

		ShadowWebView engine = shadowOf(AppDriver.startNext(WebViewActivity.class).mHtml5WebView);
		assertTrue(engine.wasClearHistoryCalled());
		assertTrue(engine.wasClearCacheCalled());
		assertNull(CookieManager.getInstance().getCookie("http://site.example/"));
		// done once: the flags are down and the next start clears nothing
		assertFalse(prefs().getBoolean("clear_history_flg", true) || prefs().getBoolean("clear_cache_flg", true)
				|| prefs().getBoolean("clear_cookie_flg", true));
		// A further start after that does not clear the cache again.
		assertFalse(shadowOf(browser().mHtml5WebView).wasClearCacheCalled());
	}

	/* From the floating window, leaving the settings screen reopens the window, or the full-screen
	 * browser when the startup size is "full screen"; "turn_off" hides the minimised window. */
	@Test
	public void leavingReopensTheWindowOrFullScreen() {
		AppDriver.startWindow(AppDriver.launcherIntent());
		WebWindow w = WebWindow.getInstance();
		w.findViewById(R.id.setting_button).performClick();
		idle();
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview), str(R.string.setting));
		ActivityController<Preferences> c = settingsStarted();
		// turn_off is switched before leaving so the minimise step below shows its effect.
		click(c, "turn_off");
		leave(c);
		Intent reopened = AppDriver.nextService();
		// Leaving the screen reopened the floating window through the service, and started no
		// activity.
		assertEquals("info.valvito.webbrowser.ACTION_SHOW_WINDOW", reopened.getAction());
		assertNull(AppDriver.nextActivity());

		AppDriver.startService(reopened);
		WebWindow.getInstance().findViewById(R.id.minimization_button).performClick();
		// Two seconds of looper time let delayed work store the minimised state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(prefs().getBoolean("min_flg", false));
		assertFalse(prefs().getBoolean("right_corner_flg", false));

		AppDriver.startWindow(AppDriver.launcherIntent());
		WebWindow.getInstance().findViewById(R.id.setting_button).performClick();
		idle();
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview), str(R.string.setting));
		c = settingsStarted();
		click(c, "startup_size");
		choose(str(R.string.fast_size));
		// Choosing the size itself starts a service; that start is discarded so the check after
		// leaving sees only what leaving started.
		AppDriver.nextService();
		leave(c);
		// With the full-screen startup size, leaving starts no service; it starts the full-screen
		// browser, which startNext requires.
		assertNull(AppDriver.nextService());
		AppDriver.startNext(WebViewActivity.class);
	}

	@Test
	public void themeChangesTitleBarButtonsAndDialogTitles() {
		// Same order as the dog theme ids below, so index i pairs each button with its expected
		// resource.
		int[] ids = { R.id.close_button, R.id.setting_button, R.id.home_button, R.id.forward_button, R.id.back_button,
				R.id.maximization_button };
		WebViewActivity b = browser();
		assertEquals(R.layout.b_close, resOf(b.findViewById(R.id.close_button)));
		GradientDrawable bar = (GradientDrawable) b.findViewById(R.id.base_layout).getBackground();
		// Title bar gradient colours under the default theme; the bookmark screen's title has the
		// same colours after the theme change.
		assertArrayEquals(new int[] { 0x8000acff, 0xd000007f }, bar.getColors());
		menu(b, R.string.open_bookmark_list);
		Dialog list = ShadowDialog.getLatestDialog();
		// The default theme hides the dialog title image; the dog theme shows it.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.title_img1).getVisibility());
		list.onBackPressed();

		ActivityController<Preferences> c = openSettings(b);
		click(c, "theme");
		choose(str(R.string.theme_dog));
		leave(c);
		b = AppDriver.startNext(WebViewActivity.class);
		int[] dog = { R.layout.b_dog_close, R.layout.b_dog_setting, R.layout.b_dog_home, R.layout.b_dog_forward,
				R.layout.b_dog_back, R.layout.b_dog_maxafter };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(dog[i], resOf(b.findViewById(ids[i])));
		}
		menu(b, R.string.open_bookmark_list);
		list = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, list.findViewById(R.id.title_img1).getVisibility());
		assertEquals(R.drawable.dog_dialog_title, imageOf(list.findViewById(R.id.title_img2)));
		list.onBackPressed();
		menu(b, R.string.add_bookmark);
		BookmarkActivity add = AppDriver.startNext(BookmarkActivity.class);
		assertEquals(R.drawable.dog_dialog_title, imageOf(add.findViewById(R.id.title_img1)));
		assertArrayEquals(new int[] { 0x8000acff, 0xd000007f },
				((GradientDrawable) add.findViewById(R.id.title).getBackground()).getColors());

		// the floating window's own buttons
		AppDriver.startWindow(AppDriver.launcherIntent());
		WebWindow w = WebWindow.getInstance();
		// The floating window's own buttons also follow the theme.
		assertEquals(R.layout.b_dog_max, resOf(w.findViewById(R.id.maximization_button)));
		assertEquals(R.layout.b_dog_min, resOf(w.findViewById(R.id.minimization_button)));
		assertEquals(R.layout.b_dog_scaling, imageOf(w.findViewById(R.id.scale_image)));
	}
}
