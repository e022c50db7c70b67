/*
 * Runs HttpApi against local stub servers and checks the telegrams the servers record. HttpApi
 * works asynchronously, so each test first calls it and then polls with AppDriver.waitUntil on one
 * of two things: a value HttpApi writes to the shared preferences, or the number of posts the
 * stubs have recorded. The token tests check what getToken stores and when it asks for a new
 * token. The browse-history tests check which referer is sent for each event id, that queued posts
 * keep their own page, and that a same-host post is throttled.
 */
package info.valvito.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;

import info.valvito.stubs.StubServers;
import info.valvito.stubs.StubServers.Telegram;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * Issue 3: HttpApi against the API stand-in (info.valvito.stubs.StubServers on 127.0.0.1:80,
 * reached through stubs/hosts).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {

	/**
	 * Sent with every call and asserted back, as the User-Agent header for person info and as a
	 * field for browse history.
	 */
	private static final String UA = "TestAgent/1.0";

	private Application mApp;
	private SharedPreferences mPref;

	@Before
	public void setUp() throws Exception {
		// Start comes before reset so the recorded tokens, requests and posts are emptied before
		// each test; the counts asserted below rely on that.
		StubServers.start();
		StubServers.reset();
		mApp = RuntimeEnvironment.getApplication();
		// The same preferences HttpApi writes its token and sent flag to, so tests can both preset
		// and read them.
		mPref = AppUtil.getSharedPreferences(mApp);
	}

	@After
	public void tearDown() {
		StubServers.stop();
	}

	/**
	 * Presets the token and event id directly, so no getToken call is needed; "tok-1" is what the
	 * tests then expect in each telegram's token field, and the event id chooses the referer rule.
	 */
	private HttpApi newApi(String eventId) {
		HttpApi api = new HttpApi(mApp);
		api.setmToken("tok-1");
		api.setmEventId(eventId);
		return api;
	}

	/* Posts one browse history entry and returns the telegram the server received. */
	private Telegram post(HttpApi api, String url, String referer) throws InterruptedException {
		// Waiting for the count to grow past this snapshot, rather than to a fixed number, lets
		// one test post several times; because each post is awaited before the next, the last
		// recorded telegram belongs to this call.
		final int before = StubServers.getBrowseHistoryPosts().size();
		// "3" is the tab id, expected back as tabId.
		api.postBrowseHistory(url, referer, UA, "3");
		AppDriver.waitUntil(() -> StubServers.getBrowseHistoryPosts().size() > before);
		List<Telegram> posts = StubServers.getBrowseHistoryPosts();
		return posts.get(posts.size() - 1);
	}

	// ---------------------------------------------------------------- token

	@Test
	public void getTokenStoresTheMintedToken() throws Exception {
		new HttpApi(mApp).getToken();
		// getToken stores its result later, so the test waits until the preference is no longer
		// empty.
		AppDriver.waitUntil(() -> !mPref.getString(Define.PRE_TOKEN, "").isEmpty());

		assertEquals(1, StubServers.getIssuedTokens().size());
		assertEquals(StubServers.getIssuedTokens().get(0), mPref.getString(Define.PRE_TOKEN, ""));
	}

	@Test
	public void getTokenTreatsPlaceholderAsNoToken() throws Exception {
		// "123456789" counts as no token: getToken still asks for one, so the test waits for the
		// stored value to change.
		mPref.edit().putString(Define.PRE_TOKEN, "123456789").commit();

		new HttpApi(mApp).getToken();
		AppDriver.waitUntil(() -> !mPref.getString(Define.PRE_TOKEN, "").equals("123456789"));

		assertEquals(StubServers.getIssuedTokens().get(0), mPref.getString(Define.PRE_TOKEN, ""));
	}

	@Test
	public void getTokenKeepsAStoredToken() {
		mPref.edit().putString(Define.PRE_TOKEN, "kept").commit();

		HttpApi api = new HttpApi(mApp);
		// A kept token needs no request, so this test asserts at once without waiting.
		api.getToken();

		assertEquals("kept", api.getmToken());
		assertTrue(StubServers.getRequests().isEmpty());
	}

	// ---------------------------------------------------------------- person info

	@Test
	public void postPersonInfoDeliversProfileAndSetsSentFlag() throws Exception {
		HttpApi api = newApi(Define.EVENT_ID_A1);
		api.postPersonInfo("1", "1980", "http://a.example/", UA);
		// The sent flag is written only after the profile is delivered, so it is the signal to
		// stop waiting.
		AppDriver.waitUntil(() -> mPref.getBoolean(Define.PRE_USER_INFO_SEND_FLG, false));

		List<Telegram> posts = StubServers.getPersonInfoPosts();
		assertEquals(1, posts.size());
		Telegram t = posts.get(0);
		// Width and height are expected as the device's display pixels, written as decimal
		// strings.
		DisplayMetrics metrics = mApp.getResources().getDisplayMetrics();
		assertEquals(Define.TELEGRAM_FORMAT_VER, t.get("format"));
		assertEquals("tok-1", t.get("token"));
		assertEquals("1", t.get("sex"));
		assertEquals("1980", t.get("year"));
		assertEquals(Locale.getDefault().toString(), t.get("locale"));
		assertEquals(Integer.toString(metrics.widthPixels), t.get("width"));
		assertEquals(Integer.toString(metrics.heightPixels), t.get("height"));
		assertEquals(Build.MODEL, t.get("model"));
		assertEquals(UA, t.userAgentHeader);
	}

	// ---------------------------------------------------------------- browse history

	@Test
	public void browseHistoryCarriesPageTabEventAndVersion() throws Exception {
		Telegram t = post(newApi(Define.EVENT_ID_A1), "http://a.example/page", "http://b.example/");

		assertEquals("tok-1", t.get("token"));
		assertEquals("3", t.get("tabId"));
		assertEquals("http://a.example/page", t.get("url"));
		assertEquals("http://b.example/", t.get("referer"));
		assertEquals(Define.EVENT_ID_A1, t.get("eventId"));
		assertEquals(UA, t.get("userAgent"));
		// The version comes from the app's version name, carried on the telegram itself rather
		// than as a field.
		assertEquals(AppUtil.getVersionName(mApp), t.version);
	}

	@Test
	public void refererIsClearedForHomePageAndEventsA2F1() throws Exception {
		HttpApi api = newApi(Define.EVENT_ID_A1);
		// A referer equal to the home page constant is sent as an empty string even under A1.
		assertEquals("", post(api, "http://a.example/", Define.PRE_HOMEPAGE_VALVITO).get("referer"));

		api.setmEventId(Define.EVENT_ID_A2);
		// Under A2, and then F1, even a real referer is cleared.
		assertEquals("", post(api, "http://b.example/", "http://a.example/").get("referer"));

		api.setmEventId(Define.EVENT_ID_F1);
		assertEquals("", post(api, "http://c.example/", "http://b.example/").get("referer"));
	}

	@Test
	public void savedRefererIsUsedForF2AndG0() throws Exception {
		// Under F2 and G0, the saved referer replaces the one passed in.
		mPref.edit().putString(Define.PRE_REFERER, "http://saved.example/").commit();
		HttpApi api = newApi(Define.EVENT_ID_F2);
		assertEquals("http://saved.example/", post(api, "http://a.example/", "http://b.example/").get("referer"));

		api.setmEventId(Define.EVENT_ID_G0);
		assertEquals("http://saved.example/", post(api, "http://c.example/", "http://a.example/").get("referer"));
	}

	@Test
	public void savedRefererIsUsedForA4OnlyWithoutReferer() throws Exception {
		mPref.edit().putString(Define.PRE_REFERER, "http://saved.example/").commit();
		HttpApi api = newApi(Define.EVENT_ID_A4);
		// Under A4, the saved referer fills in only when none is passed (null); a passed referer
		// is sent as given.
		assertEquals("http://saved.example/", post(api, "http://a.example/", null).get("referer"));

		assertEquals("http://a.example/", post(api, "http://b.example/", "http://a.example/").get("referer"));
	}

	@Test
	public void twoPostsInARowEachCarryTheirOwnPage() throws Exception {
		HttpApi api = newApi(Define.EVENT_ID_A1);
		// Blocks AsyncTask's serial executor with a task waiting on this latch, so both posts
		// below are queued before either runs. After release, each telegram must still carry its
		// own url and referer.
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag the catch cleared.
				Thread.currentThread().interrupt();
			}
		});
		api.postBrowseHistory("http://a.example/", "http://b.example/", UA, "3");
		api.postBrowseHistory("http://c.example/", "http://a.example/", UA, "3");
		hold.countDown();
		AppDriver.waitUntil(() -> StubServers.getBrowseHistoryPosts().size() == 2);
		List<Telegram> posts = StubServers.getBrowseHistoryPosts();
		assertEquals("http://a.example/", posts.get(0).get("url"));
		assertEquals("http://b.example/", posts.get(0).get("referer"));
		assertEquals("http://c.example/", posts.get(1).get("url"));
		assertEquals("http://a.example/", posts.get(1).get("referer"));
	}

	@Test
	public void sameHostPostIsThrottledDifferentHostIsSent() throws Exception {
		HttpApi api = newApi(Define.EVENT_ID_A1);
		// Posted and awaited, so the next post counts as coming right after this attempt.
		post(api, "http://a.example/1", "http://b.example/");

		// Same host as its referer, right after the last attempt: not sent.
		api.postBrowseHistory("http://a.example/2", "http://a.example/1", UA, "3");
		// Hosts differ: sent.
		post(api, "http://c.example/", "http://a.example/2");

		List<Telegram> posts = StubServers.getBrowseHistoryPosts();
		// If the throttled post had been sent, it would be the second telegram and the url check
		// below would fail.
		assertEquals(2, posts.size());
		assertEquals("http://a.example/1", posts.get(0).get("url"));
		assertEquals("http://c.example/", posts.get(1).get("url"));
	}
}
