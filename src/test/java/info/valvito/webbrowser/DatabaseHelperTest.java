/*
 * Checks that the app's SQLite helper ends up with the same five tables whether it creates the
 * database from nothing or opens one left at an older schema version. Each test lists the tables
 * through sqlite_master and then inserts a bookmark row that uses the number column, which only a
 * current bookmark table is sure to have.
 */
package info.valvito.webbrowser;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	/**
	 * Kept in alphabetical order because tables() returns names sorted by name, and assertEquals
	 * compares the lists in order.
	 */
	private static final String[] TABLES = { "apptable", "bookmarktable", "favoritetable", "foldertable", "tabtable" };

	private List<String> tables(SQLiteDatabase db) {
		List<String> names = new ArrayList<String>();
		// The suffix filter keeps out sqlite_sequence, which autoincrement columns create, and
		// android_metadata, since neither name ends in table.
		Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name like '%table' order by name", null);
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}

	@Test
	public void createsFiveTablesFresh() {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		assertEquals(java.util.Arrays.asList(TABLES), tables(db));
		// execSQL throws if bookmarktable lacks the number column, so this insert fails the test
		// in that case.
		db.execSQL("insert into bookmarktable(name,url,folder,number) values('a','http://a','f','0001')");
		db.close();
	}

	@Test
	public void upgradesFromEachOlderVersion() {
		Context context = RuntimeEnvironment.getApplication();
		// Builds each older schema by hand: version 1 lacks the number column, tabtable appears
		// from 3 and favoritetable from 4, and apptable is never created here, so the helper must
		// add it for every starting version.
		for (int version = 1; version <= 4; version++) {
			// Deleting first gives each pass an empty file, so tables left by the previous pass
			// cannot hide a missing upgrade step.
			context.deleteDatabase("bookmarkdb");
			SQLiteDatabase old = context.openOrCreateDatabase("bookmarkdb", 0, null);
			old.execSQL("create table bookmarktable(rowid integer primary key autoincrement, name text not null, url text not null, folder text not null, favicon blob"
					+ (version >= 2 ? ", number text" : "") + ")");
			old.execSQL("create table foldertable(rowid integer primary key autoincrement, name text not null, number text not null)");
			if (version >= 3) {
				old.execSQL("create table tabtable(rowid integer primary key autoincrement, tabid text not null, url text not null, referer text, history text, flag integer default 0, number text not null)");
			}
			if (version >= 4) {
				old.execSQL("create table favoritetable(rowid integer primary key autoincrement, title text not null, url text not null, file text)");
			}
			old.setVersion(version);
			old.close();

			SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
			assertEquals("from version " + version, java.util.Arrays.asList(TABLES), tables(db));
			db.execSQL("insert into bookmarktable(name,url,folder,number) values('a','http://a','f','0001')");
			db.close();
		}
	}
}
