/*
 * Robolectric tests of the title bar's settings menu in the full-screen browser activity and in
 * the floating window, covering its entries, find-in-page, the notice dialog, capture, the version
 * dialog and closing. Each test builds a browser with browser() or window() and opens the menu
 * through openMenu with that browser's setting button. It then taps an entry by label through
 * pick, which also checks that the menu closed. Notices come from StubServers, with start and end
 * times made by at() relative to the current clock. waitNoticeRequests lets each notice request
 * and its answer finish before a dialog is looked for.
 */
package info.valvito.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.valvito.stubs.StubServers;
import info.valvito.webbrowser.browser.WebWindow;
import info.valvito.webbrowser.menu.CustomData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/* Issue 6: the settings menu's entries (find, notice, capture, version, close), the notice and the version dialog. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private static final String NOTICE_URL = "http://notice.example/page.html";
	/**
	 * The default locale is JVM-wide, so setUp saves it here and tearDown puts it back; otherwise
	 * Locale.JAPAN would leak into later test classes.
	 */
	private Locale mLocale;
	private SharedPreferences mPref;

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		mLocale = Locale.getDefault();
		// Set before any activity or window is built, so the app sees this locale from its first
		// screen.
		Locale.setDefault(Locale.JAPAN);
		mPref = AppUtil.getSharedPreferences(AppDriver.app());
		// The user info was given and sent: the window asks nothing.
		mPref.edit().putBoolean("user_info_flg", true).putBoolean("user_info_send_flg", true).commit();
	}

	@After
	public void tearDown() {
		Locale.setDefault(mLocale);
		AppDriver.tearDown();
	}

	/**
	 * setup() drives create, start and resume on an explicit intent, so each call returns a new,
	 * resumed activity.
	 */
	private static WebViewActivity browser() {
		return Robolectric.buildActivity(WebViewActivity.class,
				new Intent(AppDriver.app(), WebViewActivity.class)).setup().get();
	}

	private static WebWindow window() {
		// getInstance is read only after startWindow has run, so it returns the window of this
		// start.
		AppDriver.startWindow(AppDriver.launcherIntent());
		return WebWindow.getInstance();
	}

	/** Opens the settings menu with the title bar's button and returns its entries' labels. */
	private static List<String> openMenu(android.view.View menuButton) {
		menuButton.performClick();
		// The menu is a dialog holding a ListView of CustomData items; labels come from the
		// adapter items rather than row views, so layout changes don't affect them.
		ListView list = (ListView) AppDriver.dialogWith(R.id.listview).findViewById(R.id.listview);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			labels.add(((CustomData) list.getAdapter().getItem(i)).getLabel());
		}
		return labels;
	}

	/** Taps the entry of the open settings menu. */
	private static void pick(int label) {
		Dialog menu = AppDriver.dialogWith(R.id.listview);
		ListView list = (ListView) menu.findViewById(R.id.listview);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The label is compared with the string resolved for the current default locale, so
			// the tests never hard-code the text of an entry.
			if (((CustomData) adapter.getItem(i)).getLabel().equals(AppDriver.app().getString(label))) {
				// The position is passed as the id as well; idling the main looper afterwards lets
				// the click's posted work and the menu's dismissal happen before the check.
				list.performItemClick(adapter.getView(i, null, list), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				assertFalse("menu stays open", menu.isShowing());
				return;
			}
		}
		// Reached only when no entry carries the label.
		fail("no entry " + AppDriver.app().getString(label));
	}

	private static String at(long offsetMillis) {
		// Formats now plus the offset as yyyyMMddHHmmss in the default time zone; an offset of
		// -HOUR taken at 13:05:09 gives a value ending in 120509.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + offsetMillis));
	}

	private static void setNotice(String id, long startOffset, long endOffset) {
		// The body has bold tags; the notice test expects them stripped, so the dialog reads "Sale
		// today".
		StubServers.setNotice(id, at(startOffset), at(endOffset), "<b>Sale</b> today", NOTICE_URL);
	}

	/** Runs the main looper until the notice host was asked n times and its answer had time to arrive. */
	private static void waitNoticeRequests(int n) {
		// Counts every /new.html request made since the stubs started, so n is cumulative: after
		// the start-up request, the menu's request is the second.
		AppDriver.waitUntil(() -> StubServers.getRequests().stream()
				.filter(r -> r.uri.equals("/new.html")).count() >= n);
		// A fixed 300 ms after the nth request leaves time for its answer to be handled and a
		// dialog to appear, so a missing dialog really means none was shown.
		long settled = System.currentTimeMillis() + 300;
		AppDriver.waitUntil(() -> System.currentTimeMillis() > settled);
	}

	/**
	 * 3,600,000 ms; used as plus and minus offsets so that a notice period brackets the present.
	 */
	private static final long HOUR = TimeUnit.HOURS.toMillis(1);

	@Test
	public void menuOpensFromBothBrowsersWithTheirEntries() {
		WebViewActivity activity = browser();
		List<String> labels = openMenu(activity.findViewById(R.id.setting_button));
		for (int id : new int[] { R.string.search_string, R.string.display_notice, R.string.capture,
				R.string.version, R.string.close_browser }) {
			assertTrue(labels.contains(AppDriver.app().getString(id)));
		}
		// The first menu is dismissed so the next lookup cannot return it instead of the window's
		// menu.
		AppDriver.dialogWith(R.id.listview).dismiss();
		WebWindow window = window();
		// Same labels in the same order from the floating window's menu.
		assertEquals(labels, openMenu(window.findViewById(R.id.setting_button)));
	}

	@Test
	public void findInPageWorksOnlyInTheFullScreenBrowser() {
		WebViewActivity activity = browser();
		openMenu(activity.findViewById(R.id.setting_button));
		pick(R.string.search_string);
		// No toast in the activity: find-in-page runs there.
		assertEquals(0, ShadowToast.shownToastCount());

		WebWindow window = window();
		openMenu(window.findViewById(R.id.setting_button));
		pick(R.string.search_string);
		// In the floating window the entry only shows this alert toast.
		assertEquals(AppDriver.app().getString(R.string.search_string_alert), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noticeOnRequestShowsAgainAndOkOpensItsUrl() {
		setNotice("n1", -HOUR, HOUR);
		// The notice is current but its id is already stored as seen, so the start-up request
		// shows nothing.
		mPref.edit().putString("notice_id", "n1").commit();
		WebViewActivity activity = browser();
		waitNoticeRequests(1);
		assertNull("already seen", AppDriver.dialogWith(R.id.notice));

		openMenu(activity.findViewById(R.id.setting_button));
		pick(R.string.display_notice);
		// The menu entry asks the host a second time and shows the notice even though its id was
		// seen.
		waitNoticeRequests(2);
		Dialog notice = AppDriver.dialogWith(R.id.notice);
		assertNotNull(notice);
		// a window of the activity: a system type is refused without the overlay permission
		int type = notice.getWindow().getAttributes().type;
		assertTrue("window type " + type, type <= WindowManager.LayoutParams.LAST_APPLICATION_WINDOW);
		assertEquals("Sale today", ((TextView) notice.findViewById(R.id.notice)).getText().toString());
		notice.findViewById(R.id.ok).performClick();
		assertFalse(notice.isShowing());
		// OK loads the notice's link in the activity's web view and sets event id A4 on its HTTP
		// helper.
		assertEquals(NOTICE_URL, shadowOf(activity.mHtml5WebView).getLastLoadedUrl());
		assertEquals(Define.EVENT_ID_A4, activity.mHttpApi.getmEventId());
	}

	@Test
	public void newNoticeShownOnceAtStartWhenUserInfoIsSet() {
		setNotice("n2", -HOUR, HOUR);
		// With user_info_flg down, the activity still requests the notice but shows no dialog.
		mPref.edit().putBoolean("user_info_flg", false).commit();
		browser();
		waitNoticeRequests(1);
		assertNull("user info not yet set", AppDriver.dialogWith(R.id.notice));

		mPref.edit().putBoolean("user_info_flg", true).commit();
		WebWindow window = window();
		waitNoticeRequests(2);
		Dialog notice = AppDriver.dialogWith(R.id.notice);
		assertNotNull(notice);
		assertEquals("n2", mPref.getString("notice_id", ""));
		// In the floating window the notice uses TYPE_PHONE, unlike the activity's
		// application-level window, and showing it stores n2 as seen.
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, notice.getWindow().getAttributes().type);
		notice.findViewById(R.id.ok).performClick();
		assertEquals(NOTICE_URL, shadowOf(window.getmWebView()).getLastLoadedUrl());

		browser();
		waitNoticeRequests(3);
		// A third start requests the notice again but does not show it.
		assertNull("shown once", AppDriver.dialogWith(R.id.notice));
	}

	@Test
	public void noticeOutsideItsPeriodIsNotShownEvenOnRequest() {
		WebViewActivity activity = browser();
		// Three periods: one that ended an hour ago, one that starts in an hour, and one whose
		// start is not a timestamp at all.
		String[][] periods = { { at(-2 * HOUR), at(-HOUR) }, { at(HOUR), at(2 * HOUR) }, { "soon", at(HOUR) } };
		// Starts at 1 because building the activity already made one notice request; each pick
		// adds one more.
		int asked = 1;
		for (String[] p : periods) {
			StubServers.setNotice("n3", p[0], p[1], "old", NOTICE_URL);
			openMenu(activity.findViewById(R.id.setting_button));
			pick(R.string.display_notice);
			waitNoticeRequests(++asked);
			assertNull(p[0] + "-" + p[1], AppDriver.dialogWith(R.id.notice));
		}
		// None of the three notices was recorded as seen.
		assertEquals("", mPref.getString("notice_id", ""));
	}

	@Test
	public void captureEntryOpensTheCaptureView() {
		WebViewActivity activity = browser();
		openMenu(activity.findViewById(R.id.setting_button));
		pick(R.string.capture);
		assertNotNull(AppDriver.dialogWith(R.id.capture_image));
	}

	@Test
	public void versionShowsNameAndDate() throws Exception {
		WebWindow window = window();
		openMenu(window.findViewById(R.id.setting_button));
		pick(R.string.version);
		Dialog version = AppDriver.dialogWith(R.id.versionText);
		PackageInfo info = AppDriver.app().getPackageManager().getPackageInfo(AppDriver.app().getPackageName(), 0);
		// The expected text is the package's last update time in the platform's date format, then
		// three spaces, then the version name.
		String date = android.text.format.DateFormat.getDateFormat(AppDriver.app()).format(info.lastUpdateTime);
		assertEquals(date + "   v1.0.2", ((TextView) version.findViewById(R.id.versionText)).getText().toString());
		((Button) version.findViewById(R.id.ok)).performClick();
		assertFalse(version.isShowing());
	}

	@Test
	public void closeBrowserClosesEither() {
		WebViewActivity activity = browser();
		openMenu(activity.findViewById(R.id.setting_button));
		pick(R.string.close_browser);
		assertTrue(activity.isFinishing());

		// The service handle is kept so its stopSelf can be checked after the close.
		MainService service = AppDriver.startWindow(AppDriver.launcherIntent());
		openMenu(WebWindow.getInstance().findViewById(R.id.setting_button));
		pick(R.string.close_browser);
		// A second of looper time lets delayed work run before the service is checked.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
