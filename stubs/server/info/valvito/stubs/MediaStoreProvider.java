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

public class MediaStoreProvider extends TableProvider {
	public static final String AUTHORITY = "media";

	public MediaStoreProvider() {
		super("images", "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
				+ " mime_type TEXT, _size INTEGER, date_added INTEGER, datetaken INTEGER)");
	}
}
