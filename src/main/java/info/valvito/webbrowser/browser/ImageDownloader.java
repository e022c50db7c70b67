/*
 * Menu listener that saves an image from a URL. The click starts an AsyncTask that downloads on a
 * background thread into the app's external Pictures folder and registers the file with the media
 * store. The result is then reported on the main thread as a toast.
 */
package info.valvito.webbrowser.browser;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.view.MenuItem;
import android.widget.Toast;

import info.valvito.webbrowser.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/*
 * コンテキストメニューの「画像を保存」: 画像をアプリの領域に保存し、MediaStoreへ登録する
 */
public class ImageDownloader implements MenuItem.OnMenuItemClickListener {

	private Context mContext;
	private String mUrl;
	/** 保存するファイル名 (nullならURLの最後の部分) */
	private String mName;

	/**
	 * name may be null, in which case the file name is taken from the URL.
	 */
	public ImageDownloader(Context context, String url, String name) {
		mContext = context;
		mUrl = url;
		mName = name;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		new AsyncTask<Void, Void, File>() {
			@Override
			protected File doInBackground(Void... params) {
				return download();
			}

			@Override
			protected void onPostExecute(File file) {
				// A null file means the download or write failed.
				Toast.makeText(mContext, file != null ? R.string.save_ok : R.string.save_ng,
						Toast.LENGTH_SHORT).show();
			}
		}.execute();
		// Returning true marks the click as handled.
		return true;
	}

	private File download() {
		String name = mName;
		if (name == null) {
			name = Uri.parse(mUrl).getLastPathSegment();
		}
		if (name == null) {
			name = "image";
		}
		File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
		try {
			InputStream in = new URL(mUrl).openStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int len;
			// Copies 8 KB at a time until read reports end of stream.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			// On an I/O error nothing is registered with the media store, and null makes the toast
			// show save_ng.
			return null;
		}
		// The file is registered by its absolute path, so gallery apps reading the media store can
		// list it.
		ContentValues values = new ContentValues();
		values.put(Images.Media.DISPLAY_NAME, name);
		values.put(Images.Media.DATA, file.getAbsolutePath());
		values.put(Images.Media.SIZE, file.length());
		mContext.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
		return file;
	}
}
