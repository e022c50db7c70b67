/*
 * Drives the browser's bookmark screens under Robolectric the way a user would, then checks what
 * they show, the toasts they raise and the rows left in the app's database and in the system
 * bookmark provider stub. Each test gets a fresh WebViewActivity after AppDriver.setUp and ends
 * with AppDriver.tearDown. The gesture helpers (tap, menu, pick, choose, ok, longPress, drag) act
 * and then run the main looper through idle, so a dialog or list change queued by the action
 * exists before the next step reads it. rows and systemBookmarks read stored state back as
 * pipe-joined strings, so a whole table is checked with one assertEquals.
 */
package info.valvito.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import info.valvito.stubs.BrowserBookmarkProvider;
import info.valvito.webbrowser.menu.CustomData;
import info.valvito.webbrowser.menu.UpdateBookmarkDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/* Job 8: bookmarks (add, list dialog and import, folder management, folder screen). */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	/**
	 * The browser whose settings button menu presses; it is rebuilt for every test, so no dialog
	 * or list state carries over between tests.
	 */
	private WebViewActivity mBrowser;

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		// setup() takes the activity through create, start and resume, so its views, including the
		// settings button, exist before a test touches them.
		mBrowser = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(AppDriver.app(), WebViewActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
	}

	@After
	public void tearDown() {
		AppDriver.tearDown();
	}

	// ---- the user's actions ----

	static void idle() {
		// Runs only the main-thread work due within the next 50 ms of looper time; anything
		// delayed longer needs another idle or AppDriver.waitUntil.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static String str(int id) {
		return AppDriver.app().getString(id);
	}

	/** Taps the row whose label is the given text. */
	static void tap(ListView list, String label) {
		// Matches on CustomData.getLabel, clicks with a freshly built row view for that position,
		// and stops at the first match, so with duplicate labels only the upper row is tapped.
		for (int i = 0; i < list.getCount(); i++) {
			if (label.equals(((CustomData) list.getItemAtPosition(i)).getLabel())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		// The message lists every label, so a failing test shows what the list held instead.
		throw new AssertionError("no row " + label + " in " + labels(list));
	}

	/**
	 * Casts each item to CustomData, so only lists backed by CustomData items can be read this
	 * way.
	 */
	static List<String> labels(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			out.add(((CustomData) list.getItemAtPosition(i)).getLabel());
		}
		return out;
	}

	/** Opens the browser's settings menu and taps an entry; returns the list of the dialog it opened. */
	static ListView menu(WebViewActivity browser, int entry) {
		// The settings button opens a dialog whose list has id R.id.listview; the entry is matched
		// by its string resource text.
		browser.findViewById(R.id.setting_button).performClick();
		idle();
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview), str(entry));
		// Read again after the tap, so the result belongs to whichever dialog is latest once the
		// entry has run; null when that dialog is no longer showing, as after "add bookmark",
		// which openAdd asserts.
		Dialog d = ShadowDialog.getLatestDialog();
		return d.isShowing() ? (ListView) d.findViewById(R.id.listview) : null;
	}

	static AlertDialog alert() {
		// Null when no alert has appeared since the last ShadowAlertDialog.reset, which
		// manageFolders relies on to prove a notice or context menu did not open.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into the latest dialog's text field and presses OK. */
	static void answer(String text) {
		((EditText) shadowOf(alert()).getView()).setText(text);
		// Assumes the latest alert's custom view is the EditText itself; OK then submits the typed
		// text.
		ok();
	}

	static void pick(Spinner spinner, String label) {
		// Compares the label with each item by equals, so the spinner's items must be strings; the
		// idle after setSelection lets work queued by the selection run, such as the name prompt
		// that answer fills after the new-folder entry.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (label.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		// Raised when no item matches, so a missing folder fails here rather than at the later
		// selection check.
		throw new AssertionError("no " + label);
	}

	/** Settings menu -> add bookmark; returns the started BookmarkActivity. */
	BookmarkActivity openAdd() {
		// Null proves the menu dialog closed once "add bookmark" was tapped.
		assertNull(menu(mBrowser, R.string.add_bookmark));
		return AppDriver.startNext(BookmarkActivity.class);
	}

	/** Adds a bookmark through BookmarkActivity into a folder, making the folder first when asked. */
	void add(String name, String url, String folder, boolean newFolder) {
		BookmarkActivity b = openAdd();
		((EditText) b.findViewById(R.id.editName)).setText(name);
		((EditText) b.findViewById(R.id.editUrl)).setText(url);
		Spinner spinner = b.findViewById(R.id.save_to);
		// Picking the new-folder entry opens a name prompt; the typed name then becomes the
		// spinner's selection.
		if (newFolder) {
			pick(spinner, str(R.string.bookmark_new_folder));
			answer(folder);
		} else {
			pick(spinner, folder);
		}
		// Checked before OK so a folder name the prompt refused fails here, not as a wrong row
		// later.
		assertEquals(folder, spinner.getSelectedItem());
		b.findViewById(R.id.ok).performClick();
		// OK must finish the activity; a refused save would keep it open.
		assertTrue(b.isFinishing());
	}

	/** Long-presses a row and picks the context menu entry. */
	static void longPress(ListView list, int position, String entry) {
		// position is an adapter position turned into a child index, so the row must currently be
		// laid out on screen; assertTrue requires that something handled the long click.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue(row.performLongClick());
		idle();
		choose(entry);
	}

	/** Taps an entry of the latest dialog's list (a context menu, a choice list). */
	static void choose(String entry) {
		// Matches the entry against each item's toString in the latest alert's list and clicks it
		// through the shadow.
		ListView items = alert().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (entry.equals(items.getItemAtPosition(i).toString())) {
				shadowOf(alert()).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	static void ok() {
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Drags a row by its grabber (R.id.icon) and releases it over row `to`, or below the rows when -1. */
	static void drag(Activity activity, ListView list, int from, int to) {
		Rect grab = new Rect();
		// The drag starts at the centre of the row's R.id.icon, the only part of the row the
		// helper grabs by.
		list.getChildAt(from - list.getFirstVisiblePosition()).findViewById(R.id.icon).getGlobalVisibleRect(grab);
		Rect target = new Rect();
		if (to >= 0) {
			list.getChildAt(to - list.getFirstVisiblePosition()).getGlobalVisibleRect(target);
		} else {
			list.getChildAt(list.getChildCount() - 1).getGlobalVisibleRect(target);
			// For -1 the target is the last child's box moved down by its own height plus 10 px:
			// with a last row spanning 500 to 600, the box becomes 610 to 710 and the drop falls
			// at y 660, below every row.
			target.offset(0, target.height() + 10);
		}
		long t = SystemClock.uptimeMillis();
		View root = activity.getWindow().getDecorView();
		// Down, move and up keep the grab x and go through the decor view, so normal touch
		// dispatch reaches the list; the move and up carry event times 100 and 200 ms after the
		// down.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, grab.centerX(), grab.centerY(), 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, grab.centerX(), target.centerY(), 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, grab.centerX(), target.centerY(), 0));
		idle();
	}

	static List<String> rows(String sql, String... args) {
		List<String> out = new ArrayList<String>();
		Cursor c = new DatabaseHelper(AppDriver.app()).getReadableDatabase().rawQuery(sql, args);
		while (c.moveToNext()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) {
				sb.append(i == 0 ? "" : "|").append(c.getString(i));
			}
			out.add(sb.toString());
		}
		c.close();
		return out;
	}

	/**
	 * Only provider rows with bookmark = 1, in _id order, as title|url; a row inserted with
	 * bookmark 0 is never returned.
	 */
	static List<String> systemBookmarks() {
		List<String> out = new ArrayList<String>();
		Cursor c = AppDriver.app().getContentResolver().query(BrowserBookmarkProvider.CONTENT_URI,
				new String[] { "title", "url" }, "bookmark = 1", null, "_id");
		while (c.moveToNext()) {
			out.add(c.getString(0) + "|" + c.getString(1));
		}
		c.close();
		return out;
	}

	/**
	 * Writes straight into the provider stub; bookmark 1 makes a row that systemBookmarks and the
	 * bookmark list's import see, 0 one they skip, as "Visited" shows.
	 */
	static void systemBookmark(String title, String url, int bookmark) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("url", url);
		v.put("bookmark", bookmark);
		AppDriver.app().getContentResolver().insert(BrowserBookmarkProvider.CONTENT_URI, v);
	}

	/** Bookmark list -> "Manage folders"; the first-time notice is answered with "don't show again". */
	BookmarkManageActivity openManage() {
		// The first row of the bookmark list is the manage entry; the first-time notice may
		// follow, and callers answer it themselves: manageFolders ticks its box, the other tests
		// just press OK.
		tap(menu(mBrowser, R.string.open_bookmark_list), str(R.string.bookmark_manage_title));
		BookmarkManageActivity m = AppDriver.startNext(BookmarkManageActivity.class);
		idle();
		return m;
	}

	// ---- jobs ----

	@Test
	public void addBookmarkWithNewFolder() {
		BookmarkActivity b = openAdd();
		// A fresh browser shows the home page, and the add screen starts with that page's name,
		// the same text BrowserTest reads from the URL box.
		assertEquals("Valvito Home", ((EditText) b.findViewById(R.id.editName)).getText().toString());
		Spinner spinner = b.findViewById(R.id.save_to);
		assertEquals(str(R.string.bookmark_standard), spinner.getSelectedItem());
		((EditText) b.findViewById(R.id.editName)).setText("Example");
		((EditText) b.findViewById(R.id.editUrl)).setText("http://example.com/");
		// empty name: refused, back on the first entry
		pick(spinner, str(R.string.bookmark_new_folder));
		answer("");
		// Position 0 holds the standard folder, so an empty name falls back to it without a toast.
		assertEquals(0, spinner.getSelectedItemPosition());
		// an existing name (the standard folder's) is refused with a toast
		pick(spinner, str(R.string.bookmark_new_folder));
		answer(str(R.string.bookmark_standard));
		assertEquals(str(R.string.bookmark_new_folder_error), ShadowToast.getTextOfLatestToast());
		// A duplicate name also returns the selection to the standard folder rather than leaving
		// the new-folder entry selected.
		assertEquals(str(R.string.bookmark_standard), spinner.getSelectedItem());
		pick(spinner, str(R.string.bookmark_new_folder));
		answer("Work");
		assertEquals("Work", spinner.getSelectedItem());
		b.findViewById(R.id.ok).performClick();
		assertTrue(b.isFinishing());
		assertEquals(str(R.string.bookmark_add_completed), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Example|http://example.com/|Work"), rows("select name, url, folder from bookmarktable"));
		// Only "Work" is stored in foldertable; the standard folder is never a row there, though
		// bookmarks name it in their folder column.
		assertEquals(List.of("Work"), rows("select name from foldertable"));

		// the standard folder goes to the system browser's bookmarks while nothing was imported
		add("Std", "http://std.example/", str(R.string.bookmark_standard), false);
		assertEquals(List.of("Std|http://std.example/"), systemBookmarks());
		// Before any import, a bookmark saved to the standard folder goes to the provider, and
		// bookmarktable still holds only the one Work row.
		assertEquals(1, rows("select * from bookmarktable").size());
	}

	@Test
	public void bookmarkListImportsOnceOpensFoldersAndPages() {
		add("W1", "http://w1.example/", "Work", true);
		add("W2", "http://w2.example/", "Work", false);
		systemBookmark("Sys", "http://sys.example/", 1);
		systemBookmark("Visited", "http://visited.example/", 0);

		ListView list = menu(mBrowser, R.string.open_bookmark_list);
		assertEquals(str(R.string.bookmark_import), ShadowToast.getTextOfLatestToast());
		// Folders come first, then the standard folder's bookmarks shown inline; "Visited" is
		// absent because its bookmark column is 0.
		assertEquals(List.of(str(R.string.bookmark_manage_title), "Work", "Sys"), labels(list));
		// The import saves in the background, so the test waits for the import_bookmark flag
		// before reading the table it fills.
		AppDriver.waitUntil(() -> AppUtil.getSharedPreferences(AppDriver.app()).getBoolean("import_bookmark", false));
		assertEquals(List.of("Sys|http://sys.example/"),
				rows("select name, url from bookmarktable where folder = ?", str(R.string.bookmark_standard)));

		tap(list, "Work");
		// Tapping a folder expands its bookmarks directly below it; a second tap collapses them
		// again.
		assertEquals(List.of(str(R.string.bookmark_manage_title), "Work", "W1", "W2", "Sys"), labels(list));
		tap(list, "Work");
		assertEquals(List.of(str(R.string.bookmark_manage_title), "Work", "Sys"), labels(list));
		tap(list, "Work");
		tap(list, "W2");
		assertEquals("http://w2.example/", shadowOf(mBrowser.mHtml5WebView).getLastLoadedUrl());
		// Tapping a bookmark loads its URL in the page view and closes the list dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// opened again: read from the app's own table, no second import
		systemBookmark("Later", "http://later.example/", 1);
		ShadowToast.reset();
		list = menu(mBrowser, R.string.open_bookmark_list);
		// No import toast and no "Later" row: once the flag is set, the list reads only
		// bookmarktable.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(str(R.string.bookmark_manage_title), "Work", "Sys"), labels(list));
		tap(list, "Sys");
		assertEquals("http://sys.example/", shadowOf(mBrowser.mHtml5WebView).getLastLoadedUrl());

		// once imported, the standard folder is the app's own
		add("Std", "http://std.example/", str(R.string.bookmark_standard), false);
		// After the import, Std is stored after Sys in bookmarktable, and the provider still holds
		// only Sys and Later.
		assertEquals(List.of("Sys", "Std"), rows("select name from bookmarktable where folder = ?", str(R.string.bookmark_standard)));
		assertEquals(2, systemBookmarks().size());
	}

	/* A folder tapped while the import's background save still writes: the tap's query and close
	 * leave the save whole. Another connection's write lock holds the save back until the tap. */
	@Test
	public void folderTapDuringImportKeepsTheSave() throws Exception {
		add("W1", "http://w1.example/", "Work", true);
		for (int i = 0; i < 50; i++) {
			systemBookmark("S" + i, "http://s" + i + ".example/", 1);
		}
		CountDownLatch locked = new CountDownLatch(1);
		// A second connection opens a write transaction and keeps it for 500 ms, so the import's
		// save blocks; the latch makes sure the lock is held before the list is opened.
		new Thread(() -> {
			SQLiteDatabase db = new DatabaseHelper(AppDriver.app()).getWritableDatabase();
			db.beginTransactionNonExclusive();
			locked.countDown();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			db.endTransaction();
			db.close();
		}).start();
		locked.await();
		ListView list = menu(mBrowser, R.string.open_bookmark_list);
		// Gives the background save time to start and stall on that lock before the folder tap
		// runs its own query.
		Thread.sleep(100);
		tap(list, "Work");
		// Index 0 is the manage row; the expanded folder, its bookmark and then the first imported
		// bookmark follow.
		assertEquals(List.of("Work", "W1", "S0"), labels(list).subList(1, 4));
		AppDriver.waitUntil(() -> AppUtil.getSharedPreferences(AppDriver.app()).getBoolean("import_bookmark", false));
		// All 50 imported rows must arrive once the lock is released, none lost to the tap.
		assertEquals(50, rows("select name from bookmarktable where folder = ?", str(R.string.bookmark_standard)).size());
	}

	/* The standard bookmark's edit panel: OK gives the bookmark it was opened on the typed name. */
	@Test
	public void editPanelRenamesTheStandardBookmark() {
		systemBookmark("Old", "http://old.example/", 1);
		new UpdateBookmarkDialog(mBrowser, null, "Old", "http://old.example/").showAuto(null);
		Dialog panel = ShadowDialog.getLatestDialog();
		((EditText) panel.findViewById(R.id.editName)).setText("New");
		panel.findViewById(R.id.ok).performClick();
		assertFalse(panel.isShowing());
		// The provider still has one bookmark row: same URL, new title.
		assertEquals(List.of("New|http://old.example/"), systemBookmarks());
	}

	/* Nothing to import: a toast, the list closes by itself, and the import counts as done. */
	@Test
	public void emptyImportClosesTheListAndCountsAsDone() {
		ListView list = menu(mBrowser, R.string.open_bookmark_list);
		// With nothing to import the list holds only the manage row.
		assertEquals(List.of(str(R.string.bookmark_manage_title)), labels(list));
		assertEquals(str(R.string.no_bookmark), ShadowToast.getTextOfLatestToast());
		final Dialog d = ShadowDialog.getLatestDialog();
		// The dialog closes itself later, so both its closing and the flag are awaited rather than
		// checked at once.
		AppDriver.waitUntil(() -> !d.isShowing() && AppUtil.getSharedPreferences(AppDriver.app()).getBoolean("import_bookmark", false));
		add("Std", "http://std.example/", str(R.string.bookmark_standard), false);
		// The import counts as done even though nothing came in, so Std goes to bookmarktable and
		// not to the provider.
		assertTrue(systemBookmarks().isEmpty());
		assertEquals(List.of("Std"), rows("select name from bookmarktable"));
	}

	@Test
	public void manageFolders() {
		add("b1", "http://b1.example/", "B", true);
		BookmarkManageActivity m = openManage();
		AlertDialog notice = alert();
		((CheckBox) notice.findViewById(R.id.checkBox1)).performClick();
		ok();
		// Ticking the box and pressing OK stores bookmark_dialog as false; the later reopen checks
		// that no notice appears.
		assertFalse(AppUtil.getSharedPreferences(m).getBoolean("bookmark_dialog", true));

		shadowOf(m).clickMenuItem(R.id.action_add);
		answer("A");
		shadowOf(m).clickMenuItem(R.id.action_add);
		answer("A");
		// The second "A" is refused with the duplicate toast; the empty name that follows is
		// refused without one.
		assertEquals(str(R.string.bookmark_new_folder_error), ShadowToast.getTextOfLatestToast());
		shadowOf(m).clickMenuItem(R.id.action_add);
		answer("");
		ListView list = (ListView) m.findViewById(android.R.id.list);
		// New folders go after existing ones, and the standard folder stays last.
		assertEquals(List.of("B", "A", str(R.string.bookmark_standard)), labels(list));

		longPress(list, 0, str(R.string.folder_change_name));
		answer("Bee");
		list = (ListView) m.findViewById(android.R.id.list);
		assertEquals(List.of("Bee", "A", str(R.string.bookmark_standard)), labels(list));
		// Renaming a folder also rewrites the folder column of the bookmarks it holds.
		assertEquals(List.of("b1|Bee"), rows("select name, folder from bookmarktable"));

		drag(m, list, 1, 0);
		// Dropping row 1 onto row 0 swaps the two; the order is kept only after OK, which the
		// reopen below confirms.
		assertEquals(List.of("A", "Bee", str(R.string.bookmark_standard)), labels(list));
		m.findViewById(R.id.ok).performClick();
		assertTrue(m.isFinishing());

		ShadowAlertDialog.reset();
		m = openManage();
		assertNull("notice not shown again", alert());
		list = (ListView) m.findViewById(android.R.id.list);
		assertEquals(List.of("A", "Bee", str(R.string.bookmark_standard)), labels(list));
		longPress(list, 1, str(R.string.delete));
		// Deleting a folder asks for confirmation, and confirming also deletes its bookmark b1.
		ok();
		list = (ListView) m.findViewById(android.R.id.list);
		assertEquals(List.of("A", str(R.string.bookmark_standard)), labels(list));
		assertTrue(rows("select * from bookmarktable").isEmpty());
		// the standard folder has no rename/delete menu
		ShadowAlertDialog.reset();
		list.getChildAt(1).performLongClick();
		// Long-pressing the standard folder's row opens no menu at all.
		assertNull(alert());
	}

	@Test
	public void folderScreenRenamesMovesDeletesAndKeepsOrder() {
		add("w1", "http://w1.example/", "Work", true);
		add("w2", "http://w2.example/", "Work", false);
		add("w3", "http://w3.example/", "Work", false);
		add("o1", "http://o1.example/", "Other", true);
		BookmarkManageActivity m = openManage();
		// Dismisses the first-time notice.
		ok();
		tap((ListView) m.findViewById(android.R.id.list), "Work");
		Intent started = AppDriver.nextActivity();
		assertEquals("Work", started.getStringExtra("name"));
		// The folder screen is built by hand from the intent the tap asked to start, so its
		// extras, here the folder name, are the ones the app sent.
		ActivityController<BookmarkFolderActivity> c = Robolectric.buildActivity(BookmarkFolderActivity.class, started).setup();
		BookmarkFolderActivity f = c.get();
		idle();
		ListView list = (ListView) f.findViewById(android.R.id.list);
		assertEquals(List.of("w1", "w2", "w3"), labels(list));

		longPress(list, 0, str(R.string.bookmark_change_name));
		answer("one");
		list = (ListView) f.findViewById(android.R.id.list);
		longPress(list, 1, str(R.string.bookmark_move_folder));
		choose("Other");
		// Moving asks for the target folder and then for confirmation.
		ok();
		list = (ListView) f.findViewById(android.R.id.list);
		assertEquals(List.of("one", "w3"), labels(list));
		assertEquals(List.of("o1", "w2"), rows("select name from bookmarktable where folder = 'Other' order by name"));

		drag(f, list, 1, 0);
		assertEquals(List.of("w3", "one"), labels(list));
		// Pausing and stopping the screen writes the dragged order to the number column, which the
		// query then sorts on.
		c.pause().stop();
		assertEquals(List.of("w3", "one"), rows("select name from bookmarktable where folder = 'Work' order by number"));

		c = Robolectric.buildActivity(BookmarkFolderActivity.class, started).setup();
		f = c.get();
		idle();
		list = (ListView) f.findViewById(android.R.id.list);
		assertEquals(List.of("w3", "one"), labels(list));
		// Deleting a bookmark here needs no confirmation, unlike deleting a folder.
		longPress(list, 1, str(R.string.delete));
		assertEquals(List.of("w3"), labels((ListView) f.findViewById(android.R.id.list)));
		assertEquals(List.of("w3"), rows("select name from bookmarktable where folder = 'Work'"));
	}

	/* Swiping the folder list to its end and back reuses row views: each row shows the drag handle
	 * of its own item (none on the standard folder's row). */
	@Test
	public void scrolledRowsShowTheirOwnDragHandle() {
		BookmarkManageActivity m = openManage();
		ok();
		// Fifteen folders plus the standard one make a list longer than the screen, so a swipe has
		// to scroll and reuse row views.
		for (int i = 1; i <= 15; i++) {
			shadowOf(m).clickMenuItem(R.id.action_add);
			answer("F" + i);
		}
		ListView list = (ListView) m.findViewById(android.R.id.list);
		// Each pass swipes from the list's centre in ten steps, 2000 px in total: first up, to
		// reach the end, then down, back to the top.
		for (int dy : new int[] { -2000, 2000 }) {
			Rect r = new Rect();
			list.getGlobalVisibleRect(r);
			long t = SystemClock.uptimeMillis();
			View root = m.getWindow().getDecorView();
			root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.right - 10, r.centerY(), 0));
			for (int k = 1; k <= 10; k++) {
				root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE, r.right - 10, r.centerY() + dy * k / 10, 0));
			}
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, r.right - 10, r.centerY() + dy, 0));
			idle();
			// After the upward swipe the last row must be visible, after the downward one the
			// first.
			assertTrue(dy < 0 ? list.getLastVisiblePosition() == list.getCount() - 1 : list.getFirstVisiblePosition() == 0);
			for (int i = 0; i < list.getChildCount(); i++) {
				String label = ((CustomData) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getLabel();
				// Each visible row's handle is hidden only on the standard folder's row.
				assertEquals(label, label.equals(str(R.string.bookmark_standard)) ? View.GONE : View.VISIBLE,
						list.getChildAt(i).findViewById(R.id.icon).getVisibility());
			}
		}
	}

	// ---- rules ----

	/* Dropping below the rows puts the folder last but before the standard folder; OK numbers the
	 * folders so that "order by number" keeps the list's order past nine folders. */
	@Test
	@Config(qualifiers = "w400dp-h1400dp")
	public void dropAtEndAndSaveNumbering() {
		BookmarkManageActivity m = openManage();
		ok();
		List<String> expected = new ArrayList<String>();
		for (int i = 1; i <= 11; i++) {
			shadowOf(m).clickMenuItem(R.id.action_add);
			answer("F" + i);
			expected.add("F" + i);
		}
		ListView list = (ListView) m.findViewById(android.R.id.list);
		// Drags F1, the first row, to below the last row.
		drag(m, list, 0, -1);
		// F1 moves behind F11 but stays before the standard folder: F2 … F11, F1, standard.
		expected.add(expected.remove(0));
		expected.add(str(R.string.bookmark_standard));
		assertEquals(expected, labels(list));
		m.findViewById(R.id.ok).performClick();

		list = menu(mBrowser, R.string.open_bookmark_list);
		List<String> shown = labels(list);
		// Index 0 of the bookmark list is the manage row, so the eleven folders sit at 1 to 11 in
		// the saved order, including the two-digit positions 10 and 11.
		assertEquals(expected.subList(0, 11), shown.subList(1, 12));
	}
}
