/*
 * Exercises the full-screen browser's home page through its own views: search by speech and by
 * typing, favourites, news categories, launcher apps, memos, screen captures, and the collapsible
 * top area with the remembered last page. Each test opens WebViewActivity, finds on-screen views
 * with shown(), switches the pager with page(), and acts on grid tiles through click and
 * context-menu helpers. Data is set up through the app's SQLite helper, the memo content provider,
 * the package manager shadow and the StubServers feeds, and results are read back from the web
 * view's last loaded URL, started intents, database rows and files.
 */
package info.valvito.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import info.valvito.stubs.MemoProvider;
import info.valvito.stubs.StubServers;
import info.valvito.webbrowser.browser.GridData;
import info.valvito.webbrowser.browser.HPNews;
import info.valvito.webbrowser.browser.Homepage;
import info.valvito.webbrowser.browser.PageItem;
import info.valvito.webbrowser.menu.CustomData;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/*
 * Issue 5: the "Valvito Home" page of the full-screen browser, driven through its views.
 */
@RunWith(RobolectricTestRunner.class)
public class HomepageTest {

	/**
	 * Captured at construction so tearDown can restore the default locale that some tests change
	 * to Japan; the default is shared by the whole JVM and would otherwise carry into later tests.
	 */
	private final Locale mLocale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	@After
	public void tearDown() {
		Locale.setDefault(mLocale);
		AppDriver.tearDown();
	}

	// ---------------------------------------------------------------- helpers

	/* The full-screen browser as MainActivity starts it; it opens on the home page. */
	private static WebViewActivity open() {
		Intent intent = new Intent(AppDriver.app(), WebViewActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, intent).setup().visible().get();
		AppDriver.waitUntil(() -> true);
		return a;
	}

	/* The topmost view with this id that is on screen. */
	private static <T extends View> T shown(View root, int id) {
		// A match must be on screen as well as carry the id, since pages that are hidden may hold
		// views with the same id.
		if (root.getId() == id && root.isShown()) {
			@SuppressWarnings("unchecked") T t = (T) root;
			return t;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			// Children are searched from last to first, so the one drawn on top wins; null means
			// no shown view has the id, and callers that use the result directly then fail with a
			// NullPointerException.
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				T t = shown(g.getChildAt(i), id);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	private static <T extends View> T shown(Activity a, int id) {
		return shown(a.getWindow().getDecorView(), id);
	}

	private static void click(Activity a, int id) {
		shown(a, id).performClick();
		AppDriver.waitUntil(() -> true);
	}

	/* Taps a tab of the home page and returns the page the pager then shows. */
	private static View page(Activity a, int tab) {
		click(a, tab);
		// The pager scrolls to the page over the next frames, drawn here as the screen would.
		View decor = a.getWindow().getDecorView();
		Canvas screen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			decor.draw(screen);
		}
		ViewPager pager = shown(a, R.id.pager);
		// The page shown is the child whose left edge equals the pager's horizontal scroll, that
		// is the one lined up with the viewport once scrolling has ended.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (child.getLeft() == pager.getScrollX()) {
				return child;
			}
		}
		throw new AssertionError("no page shown");
	}

	private static GridView grid(Activity a, int tab) {
		return (GridView) page(a, tab).findViewById(R.id.grid);
	}

	private static View tile(GridView g, int i) {
		// Grid children exist only after layout, so this waits until position i has a view.
		AppDriver.waitUntil(() -> g.getChildCount() > i);
		return g.getChildAt(i).findViewById(R.id.item_icon);
	}

	private static String title(GridView g, int i) {
		return ((GridData) g.getAdapter().getItem(i)).getTitle();
	}

	/* A long press: the context menu the view builds, then the item with this id is chosen. */
	private static void longPress(View v, int itemId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(v.getContext());
		// createContextMenu fills the builder as a long press would; performIdentifierAction
		// returns false when no item has that id or it is not handled, which fails the test.
		v.createContextMenu(menu);
		assertTrue("no menu item " + itemId, menu.performIdentifierAction(itemId, 0));
		AppDriver.waitUntil(() -> true);
	}

	private static String lastUrl(WebViewActivity a) {
		return shadowOf(a.mHtml5WebView).getLastLoadedUrl();
	}

	private static SQLiteDatabase db() {
		return new DatabaseHelper(AppDriver.app()).getWritableDatabase();
	}

	private static int count(String sql, String... args) {
		Cursor c = db().rawQuery(sql, args);
		// Only the number of matching rows is used; the rows themselves are not read.
		int n = c.getCount();
		c.close();
		return n;
	}

	private static void pickRow(ListView list, int position) {
		// The row view is passed as null, so only the position and id reach the list's item click
		// listener.
		list.performItemClick(null, position, position);
		AppDriver.waitUntil(() -> true);
	}

	private static String rowLabel(ListView list, int position) {
		// A fresh row view is built from the adapter rather than read from the list, so the label
		// can be checked for rows not yet laid out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.labelText)).getText().toString();
	}

	private static File writePng(File dir, String name) throws Exception {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// A small real PNG, so the file is a valid image and not just a name.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	// ---------------------------------------------------------------- search

	@Test
	public void speechAndTypedSearch() {
		WebViewActivity a = open();
		click(a, R.id.speech);
		// The speech button must start recognition for a result; its intent is taken back from the
		// shadow and answered with two candidates.
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("red fox", "yellow")));
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, result);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) shadowOf(d).getView();
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the second candidate, so the search runs for yellow and the dialog closes.
		pickRow(list, 1);
		assertFalse(d.isShowing());
		assertEquals("https://www.google.co.jp/search?q=yellow", lastUrl(a));

		click(a, R.id.home_button);
		EditText word = shown(a, R.id.word);
		word.setText("red fox");
		click(a, R.id.search);
		// The space in the typed words is sent as %20 in the query.
		assertEquals("https://www.google.co.jp/search?q=red%20fox", lastUrl(a));
	}

	// ---------------------------------------------------------------- favourites

	@Test
	public void favouriteAddedFromBookmarksOpensAndSavesItsIcon() {
		SQLiteDatabase db = db();
		// The bookmark is filed under the Work folder, so the picker lists the folder and shows
		// the bookmark only once the folder row is opened.
		db.execSQL("insert into foldertable (name, number) values (?, ?)", new Object[] {"Work", "0001"});
		db.execSQL("insert into bookmarktable (name, url, folder, number) values (?, ?, ?, ?)",
				new Object[] {"Docs", "http://docs.example/", "Work", "0001"});
		WebViewActivity a = open();
		GridView g = grid(a, R.id.bookmark);
		// Tile 0 of the favourites grid opens the picker dialog; favourites themselves start at
		// position 1.
		tile(g, 0).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = d.findViewById(R.id.listview);
		int rows = list.getAdapter().getCount();
		pickRow(list, 0); // the folder opens
		assertEquals(rows + 1, list.getAdapter().getCount());
		assertEquals("Docs", rowLabel(list, 1));
		pickRow(list, 0); // and closes
		assertEquals(rows, list.getAdapter().getCount());
		// Reopening the folder and picking row 1 chooses the bookmark, which must close the dialog
		// and add exactly one matching favourite row.
		pickRow(list, 0);
		pickRow(list, 1);
		assertFalse(d.isShowing());
		assertEquals(1, count("select * from favoritetable where title = ? and url = ?", "Docs", "http://docs.example/"));
		assertEquals("Docs", title(g, 1));

		tile(g, 1).performClick();
		WebView web = a.mHtml5WebView;
		assertEquals("http://docs.example/", lastUrl(a));
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://docs.example/", null);
		// A 16 by 16 icon received after the page starts must end up as a file whose name is
		// stored in the favourite's file column; the poll allows the save to complete later.
		shadowOf(web).getWebChromeClient().onReceivedIcon(web, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		AppDriver.waitUntil(() -> count("select * from favoritetable where file is not null") == 1);
		Cursor c = db().rawQuery("select file from favoritetable", null);
		c.moveToFirst();
		// The stored name is relative to the icons folder under the app's external files
		// directory.
		assertTrue(new File(a.getExternalFilesDir("icons"), c.getString(0)).isFile());
		c.close();
	}

	@Test
	public void favouriteOpensInNewTabAndHides() {
		db().execSQL("insert into favoritetable (title, url) values (?, ?)", new Object[] {"Docs", "http://docs.example/"});
		WebViewActivity a = open();
		WebView first = a.mHtml5WebView;
		// Context item 30 on the favourite opens it in a new tab, so mHtml5WebView must now be a
		// different web view.
		longPress(tile(grid(a, R.id.bookmark), 1), 30);
		assertNotSame(first, a.mHtml5WebView);
		assertEquals("http://docs.example/", lastUrl(a));

		click(a, R.id.home_button);
		GridView g = grid(a, R.id.bookmark);
		// Item 20 removes the favourite: only tile 0 is left in the grid and the table is empty.
		longPress(tile(g, 1), 20);
		assertEquals(1, g.getAdapter().getCount());
		assertEquals(0, count("select * from favoritetable"));
		// the tab opened from the home page is the current one: a new tab hides its home page
		click(a, R.id.new_tab);
		assertEquals(1, AppDriver.shownIn((ViewGroup) a.findViewById(R.id.web_area)));
	}

	// ---------------------------------------------------------------- news

	private static StubServers.NewsItem news(String title, String url) {
		return new StubServers.NewsItem(title, url, null, "2024-05-01 10:00");
	}

	private static void waitForNews(ListView list, String firstTitle) {
		AppDriver.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				&& firstTitle.equals(((GridData) list.getAdapter().getItem(0)).getTitle()));
	}

	@Test
	@Config(qualifiers = "ja")
	public void newsCategoriesOpenRowsRememberTheChoiceAndReportErrors() throws Exception {
		Locale.setDefault(Locale.JAPAN);
		// Feeds are set per key before the page asks for them; as the checks below show, the page
		// starts on keizai, category_4 asks for anime and category_2 for geinou.
		StubServers.setNews("keizai", Arrays.asList(news("Markets", "http://news.example/k1")));
		StubServers.setNews("geinou", Arrays.asList(news("Stars", "http://news.example/g1"), news("Film", "http://news.example/g2")));
		WebViewActivity a = open();
		// a Japanese device shows the page's and the title bar's words in Japanese
		assertEquals("ニュース", ((TextView) shown(a, R.id.news)).getText().toString());
		assertEquals("検索", ((EditText) shown(a, R.id.word)).getHint().toString());
		assertEquals("ホーム", ((TextView) a.findViewById(R.id.home_button)).getText().toString());
		View newsPage = page(a, R.id.news);
		ListView list = newsPage.findViewById(R.id.news_list);
		// The news page first shows the keizai feed, whose single row is titled Markets.
		waitForNews(list, "Markets");

		// two categories tapped quickly, the feed host answering after both: only the last one's rows show
		StubServers.setNews("anime", Arrays.asList(news("Heroes", "http://news.example/a1")));
		// Both taps run back to back while the test holds the StubServers class lock; the wait for
		// an anime request then shows the category_4 tap reached the host.
		synchronized (StubServers.class) {
			newsPage.findViewById(R.id.category_4).performClick();
			newsPage.findViewById(R.id.category_2).performClick();
		}
		AppDriver.waitUntil(() -> StubServers.getRequests().stream().anyMatch(r -> r.uri.startsWith("/anime/")));
		Thread.sleep(500); // both feeds read
		// Whatever order the two answers arrive in, the list must end on the two geinou rows, and
		// the last tapped category, 2, is the one stored.
		waitForNews(list, "Stars");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, AppUtil.getSharedPreferences(a).getInt("last_news_category", -1));
		View row = list.getAdapter().getView(1, null, list).findViewById(R.id.news_info);
		// Tapping a row's info area loads its URL in the current tab; item 20 on the same row
		// opens it again in a new tab.
		row.performClick();
		assertEquals("http://news.example/g2", lastUrl(a));
		WebView before = a.mHtml5WebView;
		longPress(row, 20);
		assertNotSame(before, a.mHtml5WebView);
		assertEquals("http://news.example/g2", lastUrl(a));

		// The next start opens the news page on the remembered category.
		WebViewActivity b = open();
		// No pager tap is needed here: the news list is already on screen and fills with the
		// geinou rows again.
		ListView list2 = shown(b, R.id.news_list);
		waitForNews(list2, "Stars");

		// With the stub servers stopped, a category tap can only fail, which must show the news
		// error toast.
		StubServers.stop();
		shown(b, R.id.category_4).performClick();
		AppDriver.waitUntil(() -> b.getString(R.string.homepage_news_err).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void newsFeedRules() throws Exception {
		// createList is private, so it is called by reflection with the JSON text and -1 as its
		// int argument.
		Method createList = HPNews.class.getDeclaredMethod("createList", String.class, int.class);
		createList.setAccessible(true);
		StringBuilder sb = new StringBuilder("{\"payload\":[");
		// Builds 22 entries, where entry 1 has no news_image key and URLs are percent-encoded;
		// keeping entries 0 to 19 and skipping entry 1 leaves 19 rows, n0, n2 and on to n19, with
		// URLs decoded.
		for (int i = 0; i < 22; i++) {
			String image = i == 1 ? "" : ",\"news_image\":\"\"";
			sb.append(i == 0 ? "" : ",").append("{\"payload\":{\"time\":\"t").append(i)
					.append("\"},\"option\":{\"news_title\":\"n").append(i)
					.append("\",\"news_url\":\"http%3A%2F%2Fn.example%2F").append(i).append("\"").append(image).append("}}");
		}
		sb.append("]}");
		PageItem item = new PageItem();
		HPNews news = new HPNews(AppDriver.app(), item, null);
		assertTrue((Boolean) createList.invoke(news, sb.toString(), -1));
		shadowOf(Looper.getMainLooper()).idle(); // the rows are handed over on the main thread
		// Entries past 20 are dropped; the entry without news_image is skipped.
		assertEquals(19, item.mGridList.size());
		assertEquals("n0", item.mGridList.get(0).getTitle());
		assertEquals("http://n.example/0", item.mGridList.get(0).getUrl());
		assertEquals("n2", item.mGridList.get(1).getTitle());
		assertEquals("n19", item.mGridList.get(18).getTitle());

		// A JSON object without a payload array and text that is not JSON both make createList
		// return false.
		assertFalse((Boolean) createList.invoke(news, "{\"items\":[]}", -1));
		assertFalse((Boolean) createList.invoke(news, "not json", -1));
	}

	// ---------------------------------------------------------------- apps

	@Test
	public void appAddedFromLauncherListLaunchesPostsH1AndHides() {
		Locale.setDefault(Locale.JAPAN);
		// One launcher activity labelled Notes is registered for the MAIN and LAUNCHER query, so
		// it appears in the app picker.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.example.notes";
		ri.activityInfo.name = "com.example.notes.Main";
		ri.activityInfo.nonLocalizedLabel = "Notes";
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = "com.example.notes";
		shadowOf(AppDriver.app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
		// a launcher icon of today's kind: adaptive (108 px layers), no BitmapDrawable
		GradientDrawable layer = new GradientDrawable();
		layer.setSize(108, 108);
		// The app's icon is an adaptive drawable with a white background and a 108 px foreground
		// layer.
		shadowOf(AppDriver.app().getPackageManager()).setApplicationIcon("com.example.notes",
				new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), layer));
		WebViewActivity a = open();
		GridView g = grid(a, R.id.app);
		tile(g, 0).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = d.findViewById(R.id.listview);
		int pos = 0;
		// Scans the picker's rows for the Notes label, since its position depends on what else the
		// picker lists; running past the end throws.
		while (!"Notes".equals(((CustomData) list.getAdapter().getItem(pos)).getLabel())) {
			pos++;
		}
		pickRow(list, pos);
		assertFalse(d.isShowing());
		assertEquals("Notes", title(g, 1));
		assertNotNull(((GridData) g.getAdapter().getItem(1)).getIcon());
		// The stored row keys the app by package and activity class name.
		assertEquals(1, count("select * from apptable where package = ? and name = ?", "com.example.notes", "com.example.notes.Main"));
		// the next home page builds the stored app's tile from its adaptive icon too
		click(a, R.id.home_button);
		g = grid(a, R.id.app);
		assertEquals("Notes", title(g, 1));
		assertTrue(((GridData) g.getAdapter().getItem(1)).getIcon().getWidth() > 0);

		// Tapping the tile must launch the activity with CATEGORY_LAUNCHER and send the stub
		// server a browse history post with eventId H1 and a URL built from the label.
		tile(g, 1).performClick();
		Intent launched = AppDriver.nextActivity();
		assertEquals("com.example.notes.Main", launched.getComponent().getClassName());
		assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER));
		AppDriver.waitUntil(() -> StubServers.getBrowseHistoryPosts().stream().anyMatch(
				t -> "http://a2.browser.example/Notes/".equals(t.get("url")) && "H1".equals(t.get("eventId"))));

		// Item 20 removes the app tile and its row, leaving only tile 0.
		longPress(tile(g, 1), 20);
		assertEquals(1, g.getAdapter().getCount());
		assertEquals(0, count("select * from apptable"));
	}

	// ---------------------------------------------------------------- memo

	private static void memo(String name, String file, int flag) {
		// A memo row holds a name, a file name and a flag; only memos with flag 1 are expected on
		// the home page.
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("filename", file);
		v.put("flag", flag);
		AppDriver.app().getContentResolver().insert(MemoProvider.CONTENT_URI, v);
	}

	private static int memos(String selection) {
		Cursor c = AppDriver.app().getContentResolver().query(MemoProvider.CONTENT_URI, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void flaggedMemosShowOpenHideAndDelete() {
		memo("Shopping", "m1.txt", 1);
		memo("Old", "m2.txt", 0);
		memo("Ideas", "m3.txt", 1);
		PackageInfo memoApp = new PackageInfo();
		memoApp.packageName = "info.valvito.memo";
		memoApp.applicationInfo = new ApplicationInfo();
		memoApp.applicationInfo.packageName = "info.valvito.memo";
		// Installing a package under the memo app's name lets the grid show memos instead of the
		// store placeholder.
		shadowOf(AppDriver.app().getPackageManager()).installPackage(memoApp);
		WebViewActivity a = open();
		GridView g = grid(a, R.id.valvito);
		// Old has flag 0, so the grid shows the two flagged memos in insertion order.
		assertEquals(2, g.getAdapter().getCount());
		assertEquals("Shopping", title(g, 0));
		assertEquals("Ideas", title(g, 1));

		tile(g, 0).performClick();
		Intent opened = AppDriver.nextActivity();
		assertEquals("info.valvito.memo.MainActivity", opened.getComponent().getClassName());
		assertEquals("m1.txt", opened.getStringExtra("file"));
		assertEquals("Shopping", opened.getStringExtra("name"));

		longPress(tile(g, 0), 20); // hide: the memo stays, unflagged
		assertEquals(1, memos("name = 'Shopping' and flag = 0"));
		// After hiding Shopping, tile 0 is Ideas, so the delete item acts on that memo and leaves
		// the grid empty.
		longPress(tile(g, 0), 10); // delete
		assertEquals(0, memos("name = 'Ideas'"));
		assertEquals(0, g.getAdapter().getCount());
	}

	@Test
	public void withoutTheMemoAppAPlaceholderOpensItsStorePage() {
		// Registering null under the memo authority leaves no provider to query, so the grid shows
		// a single placeholder tile.
		ShadowContentResolver.registerProviderInternal(MemoProvider.AUTHORITY, null);
		WebViewActivity a = open();
		GridView g = grid(a, R.id.valvito);
		assertEquals(1, g.getAdapter().getCount());
		assertEquals(a.getString(R.string.homepage_memo), title(g, 0));
		tile(g, 0).performClick();
		assertEquals("market://details?id=info.valvito.memo", AppDriver.nextActivity().getDataString());
	}

	// ---------------------------------------------------------------- captures

	private static void pickMenu(Dialog menu, int id) {
		// Picks the menu row whose CustomData id matches, failing if the menu has no such id.
		ListView list = menu.findViewById(R.id.listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((CustomData) list.getAdapter().getItem(i)).getId() == id) {
				pickRow(list, i);
				return;
			}
		}
		throw new AssertionError("no menu item " + id);
	}

	private static int media(String path, String type) {
		// Counts MediaStore image rows with this file path and MIME type, to check the capture is
		// indexed and later removed.
		Cursor c = AppDriver.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media.DATA + " = ? and " + MediaStore.Images.Media.MIME_TYPE + " = ?",
				new String[] {path, type}, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void captureFromMenuIsSavedListedOpenedAndDeleted() throws Exception {
		WebViewActivity a = open();
		File dir = a.getExternalFilesDir("capture");
		// Writes 21 older captures named by time stamp with minutes 00 to 20; with the new capture
		// there are 22 files, and the grid keeps the newest 20: the new one, then minutes 20 down
		// to 02, dropping 01 and 00.
		for (int i = 0; i < 21; i++) {
			writePng(dir, String.format(Locale.US, "202301011%03d00.png", i));
		}
		click(a, R.id.setting_button);
		// Menu id 813 of the settings menu opens the capture dialog, whose save button writes a
		// new file and closes it.
		pickMenu(ShadowDialog.getLatestDialog(), 813);
		Dialog capture = ShadowDialog.getLatestDialog();
		capture.findViewById(R.id.save).performClick();
		assertFalse(capture.isShowing());
		assertEquals(22, dir.list().length);
		String saved = null;
		for (String name : dir.list()) {
			if (!name.startsWith("20230101")) {
				saved = name;
			}
		}
		// The new file is named by 14 digits, and its grid title is built from digits 2 to 12 in
		// the form 'YY/MM/DD HH:mm.
		assertTrue(saved, saved.matches("\\d{14}\\.png"));
		String path = new File(dir, saved).getAbsolutePath();
		assertEquals(1, media(path, "image/png"));

		click(a, R.id.home_button);
		GridView g = grid(a, R.id.capture);
		assertEquals(20, g.getAdapter().getCount());
		assertEquals("'" + saved.substring(2, 4) + "/" + saved.substring(4, 6) + "/" + saved.substring(6, 8) + " "
				+ saved.substring(8, 10) + ":" + saved.substring(10, 12), title(g, 0));
		assertEquals("'23/01/01 10:20", title(g, 1));
		assertEquals("'23/01/01 10:02", title(g, 19));

		tile(g, 0).performClick();
		Intent view = AppDriver.nextActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme()); // a file:// uri throws on Android 7 and later
		assertTrue(view.getDataString().endsWith("/capture/" + saved));
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("image/*", view.getType());

		// Item 10 deletes the file and its MediaStore row and removes the tile.
		longPress(tile(g, 0), 10);
		assertFalse(new File(path).exists());
		assertEquals(0, media(path, "image/png"));
		assertEquals(19, g.getAdapter().getCount());
	}

	@Test
	public void captureFromLongPressIsSharedOrCancelled() {
		WebViewActivity a = open();
		a.mUriEditText.setText("http://page.example/");
		a.mUriEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		a.mUriEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("http://page.example/", lastUrl(a));
		// The web view reports an anchor hit test result for the long press; item 903 of the menu
		// it builds opens the capture dialog.
		shadowOf(a.mHtml5WebView).setHitTestResult(
				org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://x.example/"));
		longPress(a.mHtml5WebView, 903);
		Dialog capture = ShadowDialog.getLatestDialog();
		// Share saves one capture and sends it as image/png through ACTION_SEND.
		capture.findViewById(R.id.share).performClick();
		Intent share = AppDriver.nextActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/png", share.getType());
		File[] files = a.getExternalFilesDir("capture").listFiles();
		assertEquals(1, files.length);
		// a content:// uri the receiver may read (a file:// one throws on Android 7 and later)
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Querying the shared URI gives the file's name and size through OpenableColumns, which
		// must match the saved file.
		Cursor c = a.getContentResolver().query(stream, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(files[0].getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		assertEquals(files[0].length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		c.close();

		longPress(a.mHtml5WebView, 903);
		capture = ShadowDialog.getLatestDialog();
		// Cancel closes the dialog without writing a second file.
		capture.findViewById(R.id.cancel).performClick();
		assertFalse(capture.isShowing());
		assertEquals(1, a.getExternalFilesDir("capture").list().length);
	}

	// ---------------------------------------------------------------- top area and last page

	@Test
	public void topAreaShrinksAndGrowsAndTheLastPageIsRemembered() {
		WebViewActivity a = open();
		View top = shown(a, R.id.hp_top);
		// The scale_updown button toggles the top area between GONE and VISIBLE.
		click(a, R.id.scale_updown);
		assertEquals(View.GONE, top.getVisibility());
		click(a, R.id.scale_updown);
		assertEquals(View.VISIBLE, top.getVisibility());

		// Switching to the capture page is remembered: a newly opened activity starts on the
		// pager's last page, with the capture tab's text in rgb 101, 160, 216.
		page(a, R.id.capture);
		WebViewActivity b = open();
		ViewPager pager = shown(b, R.id.pager);
		assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
		assertEquals(Color.rgb(101, 160, 216), ((TextView) shown(b, R.id.capture)).getCurrentTextColor());
	}

	@Test
	public void sampleSizeKeepsTheImageAtLeastTheTarget() {
		// Homepage is built with a bare View and null for its other arguments, which is enough to
		// call calculateInSampleSize.
		Homepage hp = new Homepage(AppDriver.app(), new View(AppDriver.app()), null, null);
		android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
		o.outWidth = 1000;
		o.outHeight = 800;
		// For 1000 by 800 and a 100 by 100 target the expected factor is 4, giving 250 by 200,
		// still at least the target on both sides; 201 by 201 and sizes of -1 both expect 1.
		assertEquals(4, hp.calculateInSampleSize(o, 100, 100));
		o.outWidth = 201;
		o.outHeight = 201;
		assertEquals(1, hp.calculateInSampleSize(o, 100, 100));
		o.outWidth = -1;
		o.outHeight = -1;
		assertEquals(1, hp.calculateInSampleSize(o, 100, 100));
	}
}
