/*
 * Stand-in for the system browser's bookmark provider (android.provider.Browser.BOOKMARKS_URI,
 * content://browser/bookmarks), which the Robolectric host does not have. Backed by an in-memory
 * SQLite table bookmarks(_id, title, url, bookmark): the app queries it with "bookmark = 1",
 * inserts bookmarks and updates them by title.
 * Register in a test with
 *   Robolectric.buildContentProvider(BrowserBookmarkProvider.class).create(BrowserBookmarkProvider.AUTHORITY);
 */
package info.valvito.stubs;

import android.net.Uri;

public class BrowserBookmarkProvider extends TableProvider {
	public static final String AUTHORITY = "browser";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");

	public BrowserBookmarkProvider() {
		super("bookmarks", "CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, bookmark INTEGER)");
	}
}
