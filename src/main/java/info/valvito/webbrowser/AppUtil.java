/*
 * Static helpers shared across the browser, with no state of their own. They build bitmaps from
 * drawables, read the default preference store, and classify typed text as a loadable URL, a
 * search term or a store link. They also format numbers and dates and run the pending clear-data
 * requests against a WebView. clearBrowsingData reads the same store that getSharedPreferences
 * returns and writes its flags back to it.
 */
package info.valvito.webbrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * アプリ共通の処理
 */
public class AppUtil {

	/**
	 * BitmapDrawableでないアイコン(アダプティブ・ベクター)を、その大きさのビットマップに描く
	 */
	public static Bitmap drawToBitmap(Drawable draw) {
		// The bitmap takes the drawable's intrinsic size, and setBounds matches it so the drawable
		// fills the bitmap exactly instead of drawing at its old bounds.
		Bitmap bmp = Bitmap.createBitmap(draw.getIntrinsicWidth(), draw.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		draw.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
		draw.draw(new Canvas(bmp));
		return bmp;
	}

	/**
	 * 設定画面(Preferences)が書き込むプリファレンスを返す
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * WebViewでそのまま読み込めるURLかどうか (falseなら検索語として扱う)
	 */
	public static boolean checkUrl(String str) {
		// Text with a space always counts as a search term, even when URLUtil accepts its scheme
		// prefix.
		return URLUtil.isValidUrl(str) && !str.contains(" ");
	}

	/**
	 * ストアアプリで開くURLかどうか
	 */
	public static boolean checkMarketUrl(String str) {
		// A null string gives false instead of throwing.
		return str != null && str.startsWith("market://");
	}

	public static String getVersionName(Context context) {
		try {
			// Flag 0 asks for no extra package details, since only versionName is read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty string stands for an unknown version.
			return "";
		}
	}

	/**
	 * 1から始まる順番を"number"列の並び替え用の文字列にする ("9999"より前に並ぶ4桁)
	 */
	public static String convert(String number) {
		// For example, "7" gives "0007" and "123" gives "0123". Values above 9999 keep all their
		// digits ("12345"), and non-numeric text throws NumberFormatException from parseInt.
		// Locale.US keeps ASCII digits whatever the device locale is.
		return String.format(Locale.US, "%04d", Integer.parseInt(number));
	}

	/**
	 * 設定画面が立てた消去フラグ(履歴・キャッシュ・Cookie)をブラウザ起動時に実行し、フラグを落とす
	 */
	public static void clearBrowsingData(Context context, WebView webView) {
		SharedPreferences pref = getSharedPreferences(context);
		// One editor collects every flag reset, so a single commit at the end writes them
		// together.
		SharedPreferences.Editor edit = pref.edit();
		if (pref.getBoolean("clear_history_flg", false)) {
			webView.clearHistory();
			edit.putBoolean("clear_history_flg", false);
		}
		if (pref.getBoolean("clear_cache_flg", false)) {
			// Passing true also deletes the disk cache files, not only the memory cache.
			webView.clearCache(true);
			edit.putBoolean("clear_cache_flg", false);
		}
		if (pref.getBoolean("clear_cookie_flg", false)) {
			// CookieManager is one instance per process, so this clears cookies for every WebView,
			// not just the one passed in.
			CookieManager.getInstance().removeAllCookie();
			edit.putBoolean("clear_cookie_flg", false);
		}
		// commit writes synchronously, and a flag is reset only when its clearing step actually
		// ran.
		edit.commit();
	}

	public static int convertDpToPx(Context context, int dp) {
		// The cast truncates toward zero: 1 dp at density 1.5 gives 1 px, not 2.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * ファイル名に使う現在日時 (yyyyMMddHHmmss)
	 */
	public static String getCurrentDate() {
		// Fourteen zero-padded digits in local time, so names built from it sort by time.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}
}
