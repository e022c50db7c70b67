/*
 * Robolectric tests of the user-info question the floating window asks at its first start, the
 * post of the answer to the stub server, and the rate-this-app prompt of the full-screen browser.
 * Answers are stored in the app's shared preferences as user_sex, user_year and user_info_flg.
 * waitPost waits until the stub has received the nth post and user_info_send_flg is set, then
 * returns that post. launchBrowser counts launches through a fresh activity each time.
 */
package info.valvito.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import info.valvito.stubs.StubServers;
import info.valvito.stubs.StubServers.Telegram;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/* Issue 6: the user info asked in the floating window, and the rate-this-app prompt. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {
	private SharedPreferences mPref;

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		mPref = AppUtil.getSharedPreferences(AppDriver.app());
	}

	@After
	public void tearDown() {
		AppDriver.tearDown();
	}

	private Telegram waitPost(int n) {
		// n counts every person-info post since the stubs started, so the first post of a test is
		// n = 1.
		AppDriver.waitUntil(() -> StubServers.getPersonInfoPosts().size() >= n);
		AppDriver.waitUntil(() -> mPref.getBoolean("user_info_send_flg", false));
		return StubServers.getPersonInfoPosts().get(n - 1);
	}

	@Test
	public void firstWindowStartAsksSexAndYearAndOkStoresAndPostsThem() {
		AppDriver.startWindow(AppDriver.launcherIntent());
		Dialog ask = AppDriver.dialogWith(R.id.radiobutton_man);
		assertNotNull(ask);
		Button ok = (Button) ask.findViewById(R.id.ok);
		Button year = (Button) ask.findViewById(R.id.button_spinner);
		// OK stays disabled until both sex and year are chosen.
		assertFalse(ok.isEnabled());

		year.performClick();
		Dialog years = AppDriver.dialogWith(R.id.listview);
		ListView list = (ListView) years.findViewById(R.id.listview);
		// The row is found by its position in the string array, which is the order the year list
		// shows.
		int i = Arrays.asList(AppDriver.app().getResources().getStringArray(R.array.user_account_year_names)).indexOf("1985");
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		assertFalse(years.isShowing());
		assertEquals("1985", year.getText().toString());
		assertFalse("no sex yet", ok.isEnabled());

		ask.findViewById(R.id.radiobutton_woman).performClick();
		assertTrue(ok.isEnabled());
		ok.performClick();
		assertFalse(ask.isShowing());
		// Woman is stored as "2".
		assertEquals("2", mPref.getString("user_sex", ""));
		assertEquals("1985", mPref.getString("user_year", ""));
		assertTrue(mPref.getBoolean("user_info_flg", false));
		Telegram post = waitPost(1);
		assertEquals("2", post.get("sex"));
		assertEquals("1985", post.get("year"));
	}

	@Test
	public void decliningStores3AndPostsIt() {
		AppDriver.startWindow(AppDriver.launcherIntent());
		Dialog ask = AppDriver.dialogWith(R.id.radiobutton_man);
		ask.findViewById(R.id.radiobutton_man).performClick();
		assertFalse("no year yet", ask.findViewById(R.id.ok).isEnabled());
		ask.findViewById(R.id.cancel).performClick();
		assertFalse(ask.isShowing());
		// Declining stores "3", whatever radio button was picked.
		assertEquals("3", mPref.getString("user_sex", ""));
		assertTrue(mPref.getBoolean("user_info_flg", false));
		assertEquals("3", waitPost(1).get("sex"));
	}

	@Test
	public void aPostThatFailedIsSentAtTheNextStart() throws Exception {
		mPref.edit().putString("token", "tok").commit();
		// With a token stored and the stub server stopped, the post fails.
		StubServers.stop();
		AppDriver.startWindow(AppDriver.launcherIntent());
		Dialog ask = AppDriver.dialogWith(R.id.radiobutton_man);
		ask.findViewById(R.id.radiobutton_man).performClick();
		ask.findViewById(R.id.cancel).performClick();
		// 500 ms gives the failing post time to run.
		long settled = System.currentTimeMillis() + 500;
		AppDriver.waitUntil(() -> System.currentTimeMillis() > settled);
		assertFalse("not sent", mPref.getBoolean("user_info_send_flg", false));

		StubServers.start();
		AppDriver.startWindow(AppDriver.launcherIntent());
		// The second start does not ask again; it sends the stored answer, with an empty year
		// because none was chosen.
		assertNull("asked once", AppDriver.dialogWith(R.id.radiobutton_man));
		Telegram post = waitPost(1);
		assertEquals("3", post.get("sex"));
		assertEquals("", post.get("year"));
	}

	private static AlertDialog launchBrowser() {
		// Reset so that getLatestAlertDialog returns null when this launch showed no alert.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(WebViewActivity.class, new Intent(AppDriver.app(), WebViewActivity.class)).setup();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void ratePromptFromTheTenthLaunchAndItsAnswerIsKept() {
		// Launches 1 to 9 show no prompt; the tenth shows it.
		for (int i = 1; i < 10; i++) {
			assertNull("launch " + i, launchBrowser());
		}
		AlertDialog prompt = launchBrowser();
		assertNotNull(prompt);
		assertEquals(AppDriver.app().getString(R.string.value_dialog_message),
				shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = AppDriver.nextActivity();
		assertEquals(Uri.parse("market://details?id=info.valvito.webbrowser"), store.getData());
		// Once the user has rated, later launches show no prompt.
		assertNull("rated", launchBrowser());
	}

	@Test
	public void remindLaterSkipsTheRestOfTheDay() {
		for (int i = 1; i < 10; i++) {
			launchBrowser();
		}
		// The neutral button, remind later, means the next launch on the same day shows nothing.
		launchBrowser().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(launchBrowser());
	}
}
