/*
 * Stand-in for the memo app's content provider (content://info.valvito.memo.memoprovider/memo),
 * which is another app and can't be had here. Backed by an in-memory SQLite table memo(_id, name,
 * filename, flag); the home page queries "flag = ?", deletes and updates memo/<id>. insert is there
 * so a run can put memos in, as the memo app itself would.
 * Register in a test with
 *   Robolectric.buildContentProvider(MemoProvider.class).create(MemoProvider.AUTHORITY);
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

public class MemoProvider extends ContentProvider {
	public static final String AUTHORITY = "info.valvito.memo.memoprovider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/memo");
	private static final String TABLE = "memo";

	private static final int MEMOS = 1;
	private static final int MEMO_ID = 2;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "memo", MEMOS);
		sMatcher.addURI(AUTHORITY, "memo/#", MEMO_ID);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new Helper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String where = where(uri, selection);
		return mHelper.getReadableDatabase().query(TABLE, projection, where, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return sMatcher.match(uri) == MEMO_ID ? "vnd.android.cursor.item/memo" : "vnd.android.cursor.dir/memo";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sMatcher.match(uri) != MEMOS) {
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

	/* memo/<id> adds "_id = <id>" to the caller's selection. */
	private static String where(Uri uri, String selection) {
		switch (sMatcher.match(uri)) {
		case MEMOS:
			return selection;
		case MEMO_ID:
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
			db.execSQL("CREATE TABLE memo (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, filename TEXT, flag INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
