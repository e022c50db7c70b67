/*
 * Stand-in for the device's web engine part that keeps site icons (android.webkit.WebIconDatabase).
 * Robolectric has no web engine, so WebIconDatabase.getInstance() would throw; on a device the
 * engine's icon database is a no-op since Android 4.3. This shadow, registered in
 * robolectric.properties, hands out one that does nothing, as the device's does.
 */
package info.valvito.stubs.shadow;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {

	private static final WebIconDatabase INSTANCE = new WebIconDatabase() {
		public void open(String path) {
		}

		public void close() {
		}

		public void removeAllIcons() {
		}

		public void requestIconForPageUrl(String url, IconListener listener) {
		}

		public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {
		}

		public void retainIconForPageUrl(String url) {
		}

		public void releaseIconForPageUrl(String url) {
		}
	};

	@Implementation
	protected static WebIconDatabase getInstance() {
		return INSTANCE;
	}
}
