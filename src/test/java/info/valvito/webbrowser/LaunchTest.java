/*
 * Drives launches through MainActivity, TermsActivity and the window service using AppDriver and
 * the stub servers, and checks where each launch ends up. Each test follows a chain: launch an
 * activity, take the next activity or service it started from AppDriver, start that, then assert
 * on preferences, dialogs or the loaded page. The chains cover the first run through the terms,
 * later runs chosen by the stored flags, the update gate, a down server, a web search, a refusal
 * of the terms, and a shared link. Terms acceptance lives in a separate preferences file named
 * "pref", apart from AppUtil's preferences.
 */
package info.valvito.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import info.valvito.stubs.StubServers;
import info.valvito.webbrowser.browser.WebWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/* Issue 4: the launch and its version gate (MainActivity) and the terms (TermsActivity), jobs 1 and 2. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private static final String LINK = "http://a.example/shared";

	private SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		pref = AppUtil.getSharedPreferences(AppDriver.app());
		// Both user-info flags are preset so every test starts with them set.
		pref.edit().putBoolean("user_info_flg", true).putBoolean("user_info_send_flg", true).commit();
	}

	@After
	public void tearDown() {
		AppDriver.tearDown();
	}

	/**
	 * Reads the terms flag straight from the "pref" file, where TermsActivity stores it.
	 */
	private static boolean termsAccepted() {
		return AppDriver.app().getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("terms", false);
	}

	@Test
	public void firstRunShowsTermsAgreeStartsTheWindowLaterRunsTheBrowser() {
		MainActivity main = AppDriver.launch(AppDriver.launcherIntent());
		// MainActivity hands off and finishes; a token was issued during this launch, which shows
		// the server was reached.
		assertTrue(main.isFinishing());
		assertFalse(StubServers.getIssuedTokens().isEmpty());
		TermsActivity terms = AppDriver.startNext(TermsActivity.class);
		terms.findViewById(R.id.button_agree).performClick();
		assertTrue(termsAccepted());
		assertTrue(terms.isFinishing());
		Intent service = AppDriver.nextService();
		// The service start that follows agreeing carries first_launch=true.
		assertTrue(service.getBooleanExtra("first_launch", false));
		AppDriver.startService(service);
		assertTrue(AppDriver.dialogWith(R.id.url_edit).isShowing());
		assertEquals("Valvito Home", WebWindow.getInstance().getmUriEditText().getText().toString());

		// On the second launch the terms are already accepted, so it goes to the full-screen
		// browser instead of the terms.
		AppDriver.launch(AppDriver.launcherIntent());
		WebViewActivity browser = AppDriver.startNext(WebViewActivity.class);
		assertEquals("Valvito Home", browser.mUriEditText.getText().toString());
	}

	@Test
	public void laterRunsOpenTheModeTheStoredFlagsName() {
		AppDriver.app().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("terms", true).commit();
		// With activity_disp_flg false and startup_size "continue", a launch starts the window
		// service with ACTION_SHOW_WINDOW and wraps the launcher intent as intent_data.
		pref.edit().putBoolean("activity_disp_flg", false).putString("startup_size", "continue").commit();
		AppDriver.launch(AppDriver.launcherIntent());
		Intent show = AppDriver.nextService();
		assertEquals("info.valvito.webbrowser.ACTION_SHOW_WINDOW", show.getAction());
		assertEquals(Intent.ACTION_MAIN, ((Intent) show.getParcelableExtra("intent_data")).getAction());

		// minimised last time: back to the window, whatever the mode, and the flag is spent
		pref.edit().putBoolean("activity_disp_flg", true).putBoolean("min_flg", true).commit();
		AppDriver.launch(AppDriver.launcherIntent());
		assertNotNull(AppDriver.nextService());
		assertNull(AppDriver.nextActivity());
		// MainActivity clears min_flg after using it once.
		assertFalse(pref.getBoolean("min_flg", true));
	}

	@Test
	public void outdatedBuildShowsTheUpdateDialogWhoseOkOpensTheStore() {
		// With these available versions the build counts as outdated: MainActivity stays open on
		// the dialog and starts nothing.
		StubServers.setAvailableVers(3, 4);
		MainActivity main = AppDriver.launch(AppDriver.launcherIntent());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(AppDriver.app().getString(R.string.new_version), shadowOf(dialog).getMessage().toString());
		assertNull(AppDriver.nextActivity());
		assertFalse(main.isFinishing());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the click run before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = AppDriver.nextActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store link is built from the package name.
		assertEquals(Uri.parse("market://details?id=info.valvito.webbrowser"), store.getData());
		assertTrue(main.isFinishing());
	}

	@Test
	public void serverDownGoesStraightToTheBrowser() {
		// With the servers down, the launch skips the terms and opens the browser directly; the
		// terms stay unaccepted.
		StubServers.stop();
		AppDriver.launch(AppDriver.launcherIntent());
		WebViewActivity browser = AppDriver.startNext(WebViewActivity.class);
		assertEquals("Valvito Home", browser.mUriEditText.getText().toString());
		assertFalse(termsAccepted());
		// a link from another app still reaches the page
		AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).setClass(AppDriver.app(), MainActivity.class));
		assertEquals(LINK, shadowOf(AppDriver.startNext(WebViewActivity.class).mHtml5WebView).getLastLoadedUrl());
	}

	@Test
	public void webSearchQueryIsSearchedInTheFullScreenBrowser() {
		AppDriver.app().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("terms", true).commit();
		AppDriver.launch(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "red fox")
				.setClass(AppDriver.app(), MainActivity.class));
		WebViewActivity browser = AppDriver.startNext(WebViewActivity.class);
		// The query goes to the search engine with its space encoded as %20.
		assertEquals("https://www.google.co.jp/search?q=red%20fox", shadowOf(browser.mHtml5WebView).getLastLoadedUrl());
	}

	@Test
	public void disagreeOnlyCloses() {
		// Nothing is preset in "pref" here, so the launch goes to the terms.
		AppDriver.launch(AppDriver.launcherIntent());
		TermsActivity terms = AppDriver.startNext(TermsActivity.class);
		terms.findViewById(R.id.button_disagree).performClick();
		assertTrue(terms.isFinishing());
		assertFalse(termsAccepted());
		// After disagreeing, no service or activity is started.
		assertNull(AppDriver.nextService());
		assertNull(AppDriver.nextActivity());
	}

	@Test
	public void sharedLinkIsOpenedInTheWindowAfterAgree() {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, LINK)
				.setPackage(AppDriver.app().getPackageName());
		// Asks the package manager which activity in this app takes a text/plain share, so the
		// test follows the manifest instead of naming the class, then aims the intent at it.
		ResolveInfo target = AppDriver.app().getPackageManager().resolveActivity(share, 0);
		assertNotNull("nothing takes a shared link", target);
		share.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		// TermsActivity is built straight from the share intent, so agreeing must pass the shared
		// text on to the window.
		TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, share).setup().get();
		terms.findViewById(R.id.button_agree).performClick();
		AppDriver.startService(AppDriver.nextService());
		assertEquals(LINK, shadowOf(WebWindow.getInstance().getmWebView()).getLastLoadedUrl());

		// a styled text is opened too, and a share with no text still starts the window
		share = new Intent(Intent.ACTION_SEND).setComponent(share.getComponent())
				.putExtra(Intent.EXTRA_TEXT, new android.text.SpannableString(LINK + "/styled"));
		// The text is a SpannableString rather than a String, and it is still opened.
		Robolectric.buildActivity(TermsActivity.class, share).setup().get().findViewById(R.id.button_agree).performClick();
		AppDriver.startService(AppDriver.nextService());
		assertEquals(LINK + "/styled", shadowOf(WebWindow.getInstance().getmWebView()).getLastLoadedUrl());
		// With no text at all, agreeing still starts the service.
		share.removeExtra(Intent.EXTRA_TEXT);
		Robolectric.buildActivity(TermsActivity.class, share).setup().get().findViewById(R.id.button_agree).performClick();
		assertNotNull(AppDriver.nextService());
	}
}
