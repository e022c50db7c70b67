/*
 * Stand-in for the device's media store images table (MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
 * content://media/external/images/media), as the platforms this app was written for had it: a
 * row names its file by _data. Robolectric's own fake refuses _data ("Mutation of _data is not
 * allowed"). Backed by an in-memory SQLite table images(_id, _data, _display_name, mime_type,
 * _size, date_added, datetaken); the app inserts rows and deletes them by "_data = ?".
 * Register in a test with
 *   Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStoreProvider.AUTHORITY);
 */
package info.valvito.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MediaStoreProvider extends ContentProvider {
	public static final String AUTHORITY = "media";
	private static final String TABLE = "images";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
						+ " mime_type TEXT, _size INTEGER, date_added INTEGER, datetaken INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/* .../images/media/<id> adds "_id = <id>" to the caller's selection. */
	private static String where(Uri uri, String selection) {
		if (!"media".equals(uri.getLastPathSegment())) {
			String byId = "_id = " + ContentUris.parseId(uri);
			return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
		}
		return selection;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/image";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
	}
}
