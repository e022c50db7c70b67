/*
 * Process-wide map from image URL to Bitmap, shared by all callers through static synchronized
 * methods. It has no size limit, and entries stay until clearCache empties it.
 */
package info.valvito.webbrowser.browser;

import android.graphics.Bitmap;

import java.util.HashMap;

/*
 * ニュース画像のキャッシュ (URL -> Bitmap)
 */
public class ImageCache {

	private static HashMap<String, Bitmap> sCache = new HashMap<String, Bitmap>();

	public static synchronized Bitmap getImage(String url) {
		return sCache.get(url);
	}

	public static synchronized void setImage(String url, Bitmap image) {
		sCache.put(url, image);
	}

	public static synchronized void clearCache() {
		sCache.clear();
	}
}
