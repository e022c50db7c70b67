/*
 * Stand-in for the memo app's content provider (content://info.valvito.memo.memoprovider/memo),
 * which is another app and can't be had here. Backed by an in-memory SQLite table memo(_id, name,
 * filename, flag); the home page queries "flag = ?", deletes and updates memo/<id>. insert is there
 * so a run can put memos in, as the memo app itself would.
 * Register in a test with
 *   Robolectric.buildContentProvider(MemoProvider.class).create(MemoProvider.AUTHORITY);
 */
package info.valvito.stubs;

import android.net.Uri;

public class MemoProvider extends TableProvider {
	public static final String AUTHORITY = "info.valvito.memo.memoprovider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/memo");

	public MemoProvider() {
		super("memo", "CREATE TABLE memo (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, filename TEXT, flag INTEGER)");
	}
}
