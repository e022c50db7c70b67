/*
 * Drives the app's floating browser window through the service that shows it, checking moving and
 * resizing, minimise and restore, focus, maximise, closing with tab restore, and full-screen
 * video. setUp starts the window through AppDriver and caches the service, the WebWindow instance
 * and the dialog holding the URL box. The helpers read views from the cached window and position
 * from the dialog's layout params, so a test that starts a new window must reassign window before
 * using them. Touches, key presses and page loads are injected by hand, and the main looper is
 * idled for anything posted or animated.
 */
package info.valvito.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.android.internal.view.menu.ContextMenuBuilder;

import info.valvito.webbrowser.browser.WebWindow;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* Issue 4: the floating window (MainService, WebBrowserControl, WebWindow), job 6. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {
	private static final String PAGE = "http://a.example/one";

	/**
	 * Shared preferences the window reads and writes, used both to set flags before the start and
	 * to check what gets stored.
	 */
	private SharedPreferences pref;
	private MainService service;
	private WebWindow window;
	private Dialog dialog;

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		pref = AppUtil.getSharedPreferences(AppDriver.app());
		// Both flags are set before the window starts; commit writes them synchronously so the
		// start that follows sees them.
		pref.edit().putBoolean("user_info_flg", true).putBoolean("user_info_send_flg", true).commit();
		service = AppDriver.startWindow(AppDriver.launcherIntent());
		window = WebWindow.getInstance();
		dialog = AppDriver.dialogWith(R.id.url_edit);
	}

	@After
	public void tearDown() {
		AppDriver.tearDown();
	}

	private View view(int id) {
		return window.findViewById(id);
	}

	private WindowManager.LayoutParams params() {
		return dialog.getWindow().getAttributes();
	}

	private int contentHeight() {
		return view(R.id.base_layout).getLayoutParams().height;
	}

	/**
	 * Down time and event time are the same and there is no meta state; the event is recycled once
	 * dispatched because obtain takes it from a pool.
	 */
	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void drag(View v, float fromX, float fromY, float toX, float toY) {
		touch(v, MotionEvent.ACTION_DOWN, fromX, fromY);
		touch(v, MotionEvent.ACTION_MOVE, toX, toY); // a quick first move, far past the slop, starts the drag
		touch(v, MotionEvent.ACTION_MOVE, toX, toY);
		touch(v, MotionEvent.ACTION_UP, toX, toY);
	}

	/** Lets the window's animations run to their end. */
	private static void runAnimations() {
		// Twenty steps of 100 ms move the main looper clock 2 seconds ahead, running whatever the
		// animations post on the way.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Types into the URL box and presses Enter. */
	private void enter(String text) {
		EditText box = (EditText) view(R.id.url_edit);
		box.setText(text);
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** The web engine finishes loading the URL in the window's page view. */
	private void pageFinished(String url) {
		WebView web = window.getmWebView();
		// Robolectric's WebView loads nothing, so the client's callbacks are called directly in
		// the order a real load would use.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		shadowOf(web).pushEntryToHistory(url); // kept in the engine's history
	}

	@Test
	public void windowShowsOverOtherAppsWithANotification() {
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params().type);
		NotificationManager nm = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals("Valvito Home", ((EditText) view(R.id.url_edit)).getText().toString());
		assertTrue(window.ismIsFocusable());
	}

	@Test
	public void dragTitleBarMovesAndDragCornerResizes() {
		// The starting values are read first so the later asserts check offsets and not absolute
		// positions.
		int x = params().x, y = params().y, w = window.getContentWidth(), h = contentHeight();
		// a tap whose finger jitters a little moves nothing and raises the window
		boolean[] raised = { false };
		// The raise is seen through the show listener, so raising the window is expected to show
		// its dialog again.
		dialog.setOnShowListener(d -> raised[0] = true);
		// Moves of 3,2 and then 5,3 pixels from the down point stay under the touch slop, so the
		// gesture counts as a tap.
		touch(view(R.id.base_layout), MotionEvent.ACTION_DOWN, 100, 5);
		touch(view(R.id.base_layout), MotionEvent.ACTION_MOVE, 103, 7);
		touch(view(R.id.base_layout), MotionEvent.ACTION_MOVE, 105, 8);
		touch(view(R.id.base_layout), MotionEvent.ACTION_UP, 105, 8);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(x, params().x);
		assertTrue(raised[0]);
		// Moving 60 right and 40 down shifts the layout params by the same amounts, and the new x
		// is saved under the x preference.
		drag(view(R.id.base_layout), 100, 5, 160, 45); // the strip above the tabs
		assertEquals(x + 60, params().x);
		assertEquals(y + 40, params().y);
		assertEquals(x + 60, pref.getInt("x", -1));

		// Dragging the corner 50 left and 30 down makes the content 50 narrower and 30 taller, and
		// the new width is saved under w.
		drag(view(R.id.scale_image), 300, 300, 250, 330);
		assertEquals(w - 50, window.getContentWidth());
		assertEquals(h + 30, contentHeight());
		assertEquals(w - 50, pref.getInt("w", -1));
	}

	@Test
	public void minimiseToTheCornerAndRestoreByATap() {
		// shown again with a link: the tab on screen has a page without a site icon
		service.onStartCommand(new Intent(AppDriver.app(), MainService.class).setAction("info.valvito.webbrowser.ACTION_SHOW_WINDOW")
				.putExtra("intent_data", new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE))), 0, 2);
		// The show intent carries the page in intent_data with start id 2; finishing the load
		// without an onReceivedIcon call leaves the tab without a site icon.
		pageFinished(PAGE);
		int x = params().x, y = params().y, w = window.getContentWidth(), h = contentHeight();
		// Minimised, the window sits 30 dp from the right screen edge with content 34 dp high; the
		// asserts compute both from the display density and truncate to int.
		view(R.id.minimization_button).performClick();
		float density = AppDriver.app().getResources().getDisplayMetrics().density;
		int screenW = AppDriver.app().getResources().getDisplayMetrics().widthPixels;
		assertEquals(screenW - (int) (30 * density), params().x);
		assertEquals((int) (34 * density), contentHeight());
		assertEquals(View.VISIBLE, view(R.id.icon_area).getVisibility());
		assertTrue(dialog.isShowing());

		// a finger's tap on the strip in the corner, through the window once it is laid out
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first lets the dialog lay out, so the touch at 5,5 on the decor view lands on the
		// strip; afterwards position, size and icon area all return to their values from before
		// minimising.
		View root = dialog.getWindow().getDecorView();
		touch(root, MotionEvent.ACTION_DOWN, 5, 5);
		touch(root, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(x, params().x);
		assertEquals(y, params().y);
		assertEquals(w, window.getContentWidth());
		assertEquals(h, contentHeight());
		assertEquals(View.GONE, view(R.id.icon_area).getVisibility());
	}

	@Test
	public void minimiseWithTurnOffHidesAndTheNextLaunchShowsItAgain() {
		// With turn_off set, minimising hides the dialog once the animation ends and records
		// min_flg.
		pref.edit().putBoolean("turn_off", true).commit();
		view(R.id.minimization_button).performClick();
		runAnimations();
		assertFalse(dialog.isShowing());
		assertTrue(pref.getBoolean("min_flg", false));

		// The terms flag in the pref file is set before the launch; the service intent that the
		// launch produces is then handed to the running service by hand, which shows the dialog
		// and clears min_flg.
		AppDriver.app().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("terms", true).commit();
		AppDriver.launch(AppDriver.launcherIntent());
		Intent show = AppDriver.nextService();
		service.onStartCommand(show, 0, 2);
		assertTrue(dialog.isShowing());
		assertFalse(pref.getBoolean("min_flg", true));
	}

	@Test
	public void homeKeyMinimisesTheFocusedWindow() {
		// ACTION_CLOSE_SYSTEM_DIALOGS is the broadcast the system sends, among other times, when
		// Home is pressed; with the window focused it minimises to the right corner, as both flags
		// show.
		AppDriver.app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pref.getBoolean("min_flg", false));
		assertTrue(pref.getBoolean("right_corner_flg", false));
	}

	@Test
	public void touchOutsideTakesFocusAndATouchGivesItBack() {
		long now = SystemClock.uptimeMillis();
		// ACTION_OUTSIDE is what a window gets for a touch outside it; here it makes the window
		// give up focus by setting FLAG_NOT_FOCUSABLE.
		dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertFalse(window.ismIsFocusable());
		assertTrue((params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
		// Home while another app has the focus leaves the window alone
		AppDriver.app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pref.getBoolean("min_flg", false));

		// A down touch inside the dialog clears the flag again and makes the window focusable.
		dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(window.ismIsFocusable());
		assertEquals(0, params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	@Test
	public void maximiseOpensTheFullScreenBrowserOnTheSamePage() {
		enter(PAGE);
		pageFinished(PAGE);
		// Maximising stops the service and sets minmax_flg; the full-screen activity started next
		// is expected to open on the page the window showed.
		view(R.id.maximization_button).performClick();
		runAnimations();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(pref.getBoolean("minmax_flg", false));

		WebViewActivity browser = AppDriver.startNext(WebViewActivity.class);
		WebView web = browser.mHtml5WebView;
		// Only onPageStarted is replayed, which is enough for the activity's URL box to show the
		// page.
		shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
		assertEquals(PAGE, browser.mUriEditText.getText().toString());
		assertEquals(PAGE, shadowOf(browser.mHtml5WebView).getLastLoadedUrl());
	}

	@Test
	public void closeStoresTheTabsAndTheNextStartRestoresThem() {
		// Inserting a favourite first gives the home page grid a tile at position 1, used near the
		// end of this test.
		new DatabaseHelper(service).getWritableDatabase().execSQL("insert into favoritetable (title, url) values (?, ?)",
				new Object[] {"Docs", "http://docs.example/"});
		enter(PAGE);
		pageFinished(PAGE);
		// After opening a new tab, tapping the first tab chip makes the original tab current again
		// before closing.
		view(R.id.new_tab).performClick();
		LinearLayout tabs = (LinearLayout) view(R.id.add_tab_area);
		tabs.getChildAt(0).performClick();
		view(R.id.close_button).performClick();
		runAnimations();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(dialog.isShowing());

		// After AppDriver.enginesFinish runs on the new window's web area, both stored tabs are
		// back and the current one shows PAGE in the URL box.
		AppDriver.startWindow(AppDriver.launcherIntent());
		WebWindow again = WebWindow.getInstance();
		AppDriver.enginesFinish((ViewGroup) again.findViewById(R.id.web_area));
		tabs = (LinearLayout) again.findViewById(R.id.add_tab_area);
		assertEquals(2, tabs.getChildCount());
		assertEquals(PAGE, again.getmUriEditText().getText().toString());
		// back and forward act on the tab on screen: home (pressed twice), then back to its page alone
		window = again;
		// window is reassigned just above because view() reads that field; page keeps this tab's
		// web view so its visibility can be checked after going home.
		WebView page = again.getmWebView();
		view(R.id.home_button).performClick();
		view(R.id.home_button).performClick();
		assertEquals("Valvito Home", again.getmUriEditText().getText().toString());
		assertEquals(View.GONE, page.getVisibility());
		view(R.id.back_button).performClick();
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals(PAGE, shadowOf(page).getLastLoadedUrl());
		pageFinished(PAGE);
		// shownIn on the web area must report 1 after going back, so the home page does not stay
		// on screen with the page.
		assertEquals(1, AppDriver.shownIn((ViewGroup) view(R.id.web_area)));
		// a page opened from the home page goes back to it, though this tab was not made last
		view(R.id.home_button).performClick();
		enter("http://b.example/two");
		pageFinished("http://b.example/two");
		view(R.id.back_button).performClick();
		assertEquals("Valvito Home", again.getmUriEditText().getText().toString());
		// a new tab, this tab's home page again, and a page from there: only the page shows
		view(R.id.new_tab).performClick();
		// Child 0 of the tab strip selects the first tab again; its home page is then used to open
		// PAGE.
		tabs.getChildAt(0).performClick();
		enter(PAGE);
		assertEquals(1, AppDriver.shownIn((ViewGroup) view(R.id.web_area)));
		// a favourite opened in a new tab from the home page, that tab's home page, a new tab: one home page shows
		view(R.id.home_button).performClick();
		ViewGroup area = (ViewGroup) view(R.id.web_area);
		// Idling lets the home page lay out; the loop keeps the last visible child of the web area
		// as the home page, and home stays null if none is visible.
		shadowOf(Looper.getMainLooper()).idle();
		View home = null;
		for (int i = 0; i < area.getChildCount(); i++) {
			home = area.getChildAt(i).getVisibility() == View.VISIBLE ? area.getChildAt(i) : home;
		}
		GridView grid = (GridView) home.findViewById(R.id.grid);
		ContextMenuBuilder menu = new ContextMenuBuilder(grid.getContext());
		// The favourite sits at adapter position 1; menu item 30 is the one HomepageTest uses to
		// open a favourite in a new tab, checked here through the current web view's last URL.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.item_icon).createContextMenu(menu);
		assertTrue(menu.performIdentifierAction(30, 0));
		assertEquals("http://docs.example/", shadowOf(again.getmWebView()).getLastLoadedUrl());
		view(R.id.home_button).performClick();
		view(R.id.new_tab).performClick();
		assertEquals(1, AppDriver.shownIn(area));
	}

	@Test
	public void videoFullScreenCoversTheWindowUntilBack() {
		enter(PAGE);
		pageFinished(PAGE);
		WebView web = window.getmWebView();
		View video = new FrameLayout(AppDriver.app());
		final boolean[] hidden = { false };
		// The callback only records that it ran; while the video shows it must be attached and the
		// web area hidden.
		shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
		assertNotNull(video.getParent());
		assertEquals(View.GONE, view(R.id.web_area).getVisibility());

		// Back sent to the dialog must call the hide callback, detach the video and show the web
		// area again.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(hidden[0]);
		assertNull(video.getParent());
		assertEquals(View.VISIBLE, view(R.id.web_area).getVisibility());
	}
}
