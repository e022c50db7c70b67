/*
 * Exercises the page's and the URL box's context menus, and links arriving from other apps, in
 * both the full-screen browser and the floating window. setUp marks user info and terms as done,
 * so launches go straight to a browser. Two helpers drive each case: longPress builds the menu a
 * view would show, after first setting the WebView shadow's hit-test result, and pick runs an item
 * by its title and then drains the main looper. Results are read back from the shadow WebView's
 * last loaded URL and its back/forward counts, from the clipboard, or from the next activity or
 * service AppDriver records.
 */
package info.valvito.webbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;

import info.valvito.stubs.StubServers;
import info.valvito.webbrowser.browser.WebWindow;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/* Issue 6: the page's and the URL box's context menus, links from other apps, IntentBrowserActivity. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
	private static final String A = "http://a.example/one";
	private static final String B = "http://b.example/two";
	private static final String LINK = "http://c.example/link";

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		AppUtil.getSharedPreferences(AppDriver.app()).edit().putBoolean("user_info_flg", true)
				.putBoolean("user_info_send_flg", true).commit();
		AppDriver.app().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("terms", true).commit();
	}

	@After
	public void tearDown() {
		AppDriver.tearDown();
	}

	private static WebViewActivity browser() {
		// Builds and sets up a fresh WebViewActivity without going through MainActivity.
		return Robolectric.buildActivity(WebViewActivity.class,
				new Intent(AppDriver.app(), WebViewActivity.class)).setup().get();
	}

	/** Types into the URL box and presses Enter. */
	private static void enter(EditText box, String text) {
		box.setText(text);
		// Sends both the down and the up event, so the box's key handling sees a whole Enter
		// press.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** The context menu a long press on the view builds; on a WebView, the engine's hit test is set first. */
	private static ContextMenuBuilder longPress(View view, int hitType, String hitExtra) {
		// Only a WebView has a hit test; for the URL box the tests pass 0 and null, and they are
		// ignored.
		if (view instanceof WebView) {
			shadowOf((WebView) view).setHitTestResult(ShadowWebView.createHitTestResult(hitType, hitExtra));
		}
		ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
		// Fills the builder through the view's own context-menu creation, giving the same items a
		// long press would.
		view.createContextMenu(menu);
		return menu;
	}

	private static void pick(ContextMenuBuilder menu, int label) {
		String title = AppDriver.app().getString(label);
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by their resolved string title; String.valueOf is needed because
			// the title is a CharSequence.
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				menu.performItemAction(menu.getItem(i), 0);
				// Runs anything the item posted before the caller asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no item has that title, so a missing entry fails with its name.
		fail("no item " + title);
	}

	private static String clip() {
		ClipboardManager cm = (ClipboardManager) AppDriver.app().getSystemService(Context.CLIPBOARD_SERVICE);
		// String.valueOf turns an empty clipboard's null into the text "null".
		return String.valueOf(cm.getText());
	}

	private static String loaded(WebView view) {
		return shadowOf(view).getLastLoadedUrl();
	}

	@Test
	public void pageLinkMenuOpensCopiesAndNavigates() {
		WebViewActivity activity = browser();
		enter(activity.mUriEditText, A);
		WebView first = activity.mHtml5WebView;
		assertEquals(A, loaded(first));
		// The page's own link was followed: the engine's history holds both pages.
		shadowOf(first).pushEntryToHistory(A);
		shadowOf(first).pushEntryToHistory(B);

		pick(longPress(first, WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), R.string.link_copy);
		assertEquals(LINK, clip());

		pick(longPress(first, WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), R.string.open_other_browser);
		Intent handOn = AppDriver.nextActivity();
		assertEquals(IntentBrowserActivity.class.getName(), handOn.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, handOn.getAction());
		assertEquals(Uri.parse(LINK), handOn.getData());

		pick(longPress(first, WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), R.string.back);
		// Each goBack and goForward call is counted once on the first page's shadow.
		assertEquals(1, shadowOf(first).getGoBackInvocations());
		pick(longPress(first, WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), R.string.forward);
		assertEquals(1, shadowOf(first).getGoForwardInvocations());

		pick(longPress(first, WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), R.string.open_new_tab);
		// Opening in a new tab replaces mHtml5WebView with a new view that loads the link, while
		// the first view keeps A.
		assertNotSame(first, activity.mHtml5WebView);
		assertEquals(LINK, loaded(activity.mHtml5WebView));
		assertEquals(A, loaded(first));
	}

	@Test
	public void pageImageMenuInTheWindowSavesOpensAndCaptures() throws Exception {
		// Registers a news item so the stub serves pic.png under "tech"; imageUrl gives its
		// address.
		StubServers.addNews("tech", new StubServers.NewsItem("t", "http://n.example/", "pic.png", "1"));
		String image = StubServers.imageUrl("tech", "pic.png");
		AppDriver.startWindow(AppDriver.launcherIntent());
		WebWindow window = WebWindow.getInstance();
		WebView page = window.getmWebView();

		pick(longPress(page, WebView.HitTestResult.IMAGE_TYPE, image), R.string.save_image);
		String saved = AppDriver.app().getString(R.string.save_ok);
		// Saving happens in the background, so the test waits for the save_ok toast before reading
		// the file.
		AppDriver.waitUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
		// The saved file is expected in the app's external Pictures folder, under the image's file
		// name.
		File file = new File(AppDriver.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "pic.png");
		byte[] served;
		// Fetches the same image straight from the stub, so the saved bytes can be compared
		// exactly.
		try (java.io.InputStream in = new URL(image).openStream()) {
			served = in.readAllBytes();
		}
		assertArrayEquals(served, Files.readAllBytes(file.toPath()));

		pick(longPress(page, WebView.HitTestResult.IMAGE_TYPE, image), R.string.open_image);
		assertEquals(image, loaded(page));

		pick(longPress(page, WebView.HitTestResult.IMAGE_TYPE, image), R.string.capture);
		// Capturing opens a dialog containing the capture_image view.
		assertNotNull(AppDriver.dialogWith(R.id.capture_image));
	}

	@Test
	public void urlBoxMenuEntries() throws Exception {
		WebViewActivity activity = browser();
		EditText box = activity.mUriEditText;
		enter(box, A);
		ClipboardManager cm = (ClipboardManager) AppDriver.app().getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard is preset to B, so url_copy is seen to change it to A.
		cm.setText(B);

		pick(longPress(box, 0, null), R.string.url_copy);
		assertEquals(A, clip());
		pick(longPress(box, 0, null), R.string.all_select);
		assertTrue(box.hasFocus());
		// Select-all focuses the box and selects its whole text.
		assertEquals(A.length(), box.getSelectionEnd() - box.getSelectionStart());
		// Cleared so that only the selected-range copy can put A back.
		cm.setText("");
		pick(longPress(box, 0, null), R.string.selected_range_copy);
		assertEquals(A, clip());

		pick(longPress(box, 0, null), R.string.set_hp);
		// Setting the home page stores the current URL under "homepage".
		assertEquals(A, AppUtil.getSharedPreferences(AppDriver.app()).getString("homepage", ""));

		pick(longPress(box, 0, null), R.string.add_bookmark);
		Intent bookmark = AppDriver.nextActivity();
		assertEquals(BookmarkActivity.class.getName(), bookmark.getComponent().getClassName());
		assertEquals(A, bookmark.getStringExtra("url"));

		pick(longPress(box, 0, null), R.string.other_browser);
		Intent other = AppDriver.nextActivity();
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		assertEquals(Uri.parse(A), other.getData());

		pick(longPress(box, 0, null), R.string.url_share);
		Intent share = AppDriver.nextActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(A, share.getStringExtra(Intent.EXTRA_TEXT));

		// Installs a package named info.valvito.memo in the shadow package manager, so launch_memo
		// finds a target; it must start that package's MainActivity with the URL as "text".
		PackageInfo memo = new PackageInfo();
		memo.packageName = "info.valvito.memo";
		memo.applicationInfo = new android.content.pm.ApplicationInfo();
		memo.applicationInfo.packageName = memo.packageName;
		shadowOf(AppDriver.app().getPackageManager()).installPackage(memo);
		pick(longPress(box, 0, null), R.string.launch_memo);
		Intent toMemo = AppDriver.nextActivity();
		assertEquals("info.valvito.memo.MainActivity", toMemo.getComponent().getClassName());
		assertEquals(A, toMemo.getStringExtra("text"));

		cm.setText(B);
		pick(longPress(box, 0, null), R.string.paste);
		// Pasting replaces the box's text with the clipboard's.
		assertEquals(B, box.getText().toString());
	}

	@Test
	public void viewLinkAndWebSearchFromOtherAppsOpenInTheBrowser() {
		AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).setClass(AppDriver.app(), MainActivity.class));
		WebViewActivity activity = AppDriver.startNext(WebViewActivity.class);
		assertEquals(LINK, loaded(activity.mHtml5WebView));

		// The floating window's mode: the query goes to the search engine there.
		AppUtil.getSharedPreferences(AppDriver.app()).edit().putBoolean("activity_disp_flg", false)
				.putString("startup_size", "continue").commit();
		// In window mode, the web-search query is loaded in the window's WebView instead of the
		// full-screen browser.
		AppDriver.launch(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "valvito browser")
				.setClass(AppDriver.app(), MainActivity.class));
		AppDriver.startService(AppDriver.nextService());
		assertEquals("https://www.google.co.jp/search?q=valvito%20browser", loaded(WebWindow.getInstance().getmWebView()));
	}

	@Test
	public void intentBrowserHandsTheLinkOnAndRestoresTheWindowOnCancel() {
		MainService service = AppDriver.startWindow(AppDriver.launcherIntent());
		WebWindow window = WebWindow.getInstance();
		pick(longPress(window.getmWebView(), WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), R.string.open_other_browser);
		// icon_area is shown while the link is handed to another app; it is GONE again after the
		// window is restored.
		assertEquals(View.VISIBLE, window.findViewById(R.id.icon_area).getVisibility());

		IntentBrowserActivity handOn = AppDriver.startNext(IntentBrowserActivity.class);
		// IntentBrowserActivity starts the link for a result, with no component set, so the system
		// picks the app.
		Intent toOther = shadowOf(handOn).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, toOther.getAction());
		assertEquals(Uri.parse(LINK), toOther.getData());
		assertTrue(toOther.getComponent() == null);
		assertEquals(0, toOther.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK); // else cancelled at once

		// A cancelled result finishes the activity and sends ACTION_RESTORE to the service.
		shadowOf(handOn).receiveResult(toOther, Activity.RESULT_CANCELED, null);
		assertTrue(handOn.isFinishing());
		Intent restore = AppDriver.nextService();
		assertEquals(Define.ACTION_RESTORE, restore.getAction());
		// The restore is delivered by hand to the running service (startId 2), and the looper is
		// drained, before checking that the window shows the link again.
		service.onStartCommand(restore, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LINK, loaded(WebWindow.getInstance().getmWebView()));
		assertEquals(View.GONE, WebWindow.getInstance().findViewById(R.id.icon_area).getVisibility());

		// a shared text is handed on with it
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, LINK).setClass(AppDriver.app(),
				IntentBrowserActivity.class);
		// A shared text is passed on as EXTRA_TEXT in the intent started for a result.
		handOn = Robolectric.buildActivity(IntentBrowserActivity.class, share).setup().get();
		assertEquals(LINK, shadowOf(handOn).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
