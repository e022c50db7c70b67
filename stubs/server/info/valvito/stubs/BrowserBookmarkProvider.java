/*
 * Stand-in for the system browser's bookmark provider (android.provider.Browser.BOOKMARKS_URI,
 * content://browser/bookmarks), which the Robolectric host does not have. Backed by an in-memory
 * SQLite table bookmarks(_id, title, url, bookmark): the app queries it with "bookmark = 1",
 * inserts bookmarks and updates them by title.
 * Register in a test with
 *   Robolectric.buildContentProvider(BrowserBookmarkProvider.class).create(BrowserBookmarkProvider.AUTHORITY);
 */
package info.valvito.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class BrowserBookmarkProvider extends ContentProvider {
	public static final String AUTHORITY = "browser";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");
	private static final String TABLE = "bookmarks";

	private static final int BOOKMARKS = 1;
	private static final int BOOKMARK_ID = 2;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "bookmarks", BOOKMARKS);
		sMatcher.addURI(AUTHORITY, "bookmarks/#", BOOKMARK_ID);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new Helper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return sMatcher.match(uri) == BOOKMARK_ID ? "vnd.android.cursor.item/bookmark" : "vnd.android.cursor.dir/bookmark";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sMatcher.match(uri) != BOOKMARKS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		return id < 0 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
	}

	/* bookmarks/<id> adds "_id = <id>" to the caller's selection. */
	private static String where(Uri uri, String selection) {
		switch (sMatcher.match(uri)) {
		case BOOKMARKS:
			return selection;
		case BOOKMARK_ID:
			String byId = "_id = " + ContentUris.parseId(uri);
			return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, null, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, bookmark INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
