/*
 * Backs a grid of home page cells, one per GridData, each showing an icon and a title. Every bound
 * cell gets a tap listener that acts according to the adapter's type (bookmark, capture, app or
 * memo) and a long-press menu whose entries also depend on that type. Removals take the item out
 * of the adapter's own list first and then hand it, with the type, to the Homepage. Only the
 * five-argument constructor sets that Homepage; selectBookmark alone checks it for null, so the
 * other tap and menu paths expect it to be set.
 */
package info.valvito.webbrowser.browser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import info.valvito.webbrowser.DatabaseHelper;
import info.valvito.webbrowser.Define;
import info.valvito.webbrowser.R;
import info.valvito.webbrowser.menu.AppDialog;
import info.valvito.webbrowser.menu.FavoriteDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

/**
 * ホームページ　パーツAdapterクラス
 *
 */
public class HPPartsAdapter extends ArrayAdapter<GridData> {

	private final boolean DEBUG = false;

	/**
	 * Receives navigation, new-tab, deletion and launch-report calls; stays null when the
	 * four-argument constructor is used.
	 */
	private Homepage mHomepage;
	private Context mContext;
	// ブックマーク：１，キャプチャ：５，アプリ：３， モカメモ：４
	private int mType;
	private LayoutInflater layoutInflater;
	DatabaseHelper mHelper;

	/**
	 * Leaves mHomepage null, so only a tap on a bookmark checks for that and simply does nothing.
	 */
	public HPPartsAdapter(Context context, int textViewResourceId, List<GridData> items, int type) {
		super(context, textViewResourceId, items);
		mContext = context;
		mType = type;
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHelper = new DatabaseHelper(context);

	}

	public HPPartsAdapter(Context context, int textViewResourceId, List<GridData> items, int type, Homepage homepage) {
		super(context, textViewResourceId, items);
		mContext = context;
		mType = type;
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHomepage = homepage;
		mHelper = new DatabaseHelper(context);

	}

	/**
	 * Views are recycled, so both listeners are attached again on every bind; each one captures
	 * this position's item, and keeping an old listener would act on a different cell's data.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final GridData item = getItem(position);
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.grid_item, null);
		}

		ImageView image = (ImageView) convertView.findViewById(R.id.item_icon);
		// A cell with no icon shows the bundled placeholder image, decoded again on each bind.
		if (item.getIcon() != null) {
			image.setImageBitmap(item.getIcon());
		} else {
			Bitmap b = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.noimage);
			image.setImageBitmap(b);
		}

		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A type value not listed here makes the tap do nothing.
				switch (mType) {
				case Define.TYPE_BOOKMARK: //　ブックマーク
					selectBookmark(item);
					break;
				case Define.TYPE_CAPTURE: // キャプチャ
				    selectCapture(item);
					break;
				case Define.TYPE_APP: // アプリ
					selectApp(item);
					break;
				case Define.TYPE_VALVITO_MEMO: //モカメモ
					launchValvitoMemo(item);
					break;
				default:
					break;
				}

			}
		});

		image.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			private ContextMenu mLongClickMenu;
			private View mView;

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				// An empty placeholder cell (no file for a memo, no URL for a bookmark or app)
				// adds no entries, so nothing can be opened or deleted from it.
				if ((mType == Define.TYPE_VALVITO_MEMO && item.getFile() == null) ||
						(mType == Define.TYPE_BOOKMARK && item.getUrl() == null) ||
						(mType == Define.TYPE_APP && item.getUrl() == null)) {
//					 ブックマークタイプ　＆　中身が空
//					　アプリ　＆　中身が空
					return;
				}
				mLongClickMenu = menu;
				mView = view;
				final AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

				// Resulting menus: bookmark gets new tab and remove from display; app gets remove
				// from display; capture gets only delete; memo gets remove from display and
				// delete.
				if (mType == Define.TYPE_BOOKMARK) {
				    MenuItem newTabItem = menu.add(10, 30,
							0, mContext.getString(R.string.open_new_tab));
					newTabItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							mHomepage.goBrowsingNewTab(item);
							return true;
						}
					});
				}

				// キャプチャは表示削除はなし
				if (mType != Define.TYPE_CAPTURE) {
					MenuItem deleteDisplayItem = menu.add(10, 20,
							0, mContext.getString(R.string.homepage_delete_display));
					deleteDisplayItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem menuItem) {
									deleteDisplay(item);
									return true;
								}
							});
				}
				
				if (mType != Define.TYPE_BOOKMARK && mType != Define.TYPE_APP) {
					//　ブックマークと　アプリ　は履歴からは削除できない
				    MenuItem deleteItem = menu.add(10, 10,
							0, mContext.getString(R.string.homepage_delete));
					deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							delete(item);
							return true;
						}
					});
				}
			}

		});

		TextView title = (TextView) convertView.findViewById(R.id.item_title);
		String txt = item.getTitle();
		// A null or empty title is shown as an empty string, so a recycled view never keeps an
		// earlier cell's text.
		if (txt != null && !txt.equals(""))
			title.setText(item.getTitle());
		else
			title.setText("");
		return convertView;
	}

	/**
	 * 履歴より削除
	 * @param item グリッドアイテム
	 */
	private void delete(GridData item) {
		// Removing from the adapter first updates the grid at once; Homepage then uses mType to
		// decide which stored list the deletion applies to.
		remove(item);
		mHomepage.delete(item, mType);
	}

	/**
	 * 表示から削除
	 * @param item グリッドアイテム
	 */
	private void deleteDisplay(GridData item) {
		remove(item);
		mHomepage.deleteDisplay(item, mType);
	}

	/**
	 * ブックマーク選択時
	 * @param item グリッドアイテム
	 */
	private void selectBookmark(GridData item) {
		// A bookmark cell without a URL is an empty slot, so the favorites picker opens with this
		// adapter passed to it instead of starting navigation.
		if (item.getUrl() == null) {
			FavoriteDialog dialog = new FavoriteDialog(mContext, this);
			dialog.showAuto(null);
		} else {
			if (mHomepage != null)
				mHomepage.goBrowsing(item);
		}
	}

	/**
	 * モカメモ起動 存在しない場合は、ストアへの遷移
	 * @param item
	 */
	private void launchValvitoMemo(GridData item) {
		String name = "info.valvito.memo";
		try {
			// getApplicationInfo throws NameNotFoundException when the package is not installed;
			// that case opens the store page for the package and returns before the launch.
			mContext.getPackageManager().getApplicationInfo(name,
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + name));
			mContext.startActivity(intent);
			return;
		}
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClassName(name, name + ".MainActivity");
		// An empty memo cell starts the app with no extras; otherwise the file and title go along
		// with the launch.
		if(item.getFile() != null){
			intent.putExtra("file", item.getFile());
			intent.putExtra("name", item.getTitle());
		}
		mContext.startActivity(intent);
	}

	/**
	 * キャプチャ
	 * @param item
	 */
	private void selectCapture(GridData item) {
		if (item.getFile() != null) {
			// Capture files are stored by name under the app's external "capture" directory, so
			// the name from the item is resolved against that directory.
			File file = mContext.getExternalFilesDir("capture");

			File savefile = new File(file.getPath(), item.getFile());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A content:// uri from the manifest's FileProvider, read-granted to the viewer; a file://
			// uri throws when the activity starts on Android 7 and later.
			Uri uri = FileProvider.getUriForFile(mContext, "info.valvito.webbrowser.fileprovider", savefile);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(uri, "image/*");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			mContext.startActivity(intent);
		} 

	}

	/**
	 * アプリ起動
	 * 
	 * @param item
	 */
	private void selectApp(GridData item) {
		if (item.getUrl() == null) {
			AppDialog dialog = new AppDialog(mContext, this);
			dialog.showAuto(null);
		} else {
			// For app cells the URL field holds the package name and the file field holds the
			// activity class name.
			String packageName = item.getUrl();
			String activityName = item.getFile();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClassName(packageName, activityName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				mContext.startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(mContext, R.string.homepage_app_launch_error,
						Toast.LENGTH_LONG).show();
				return;
			}

			// Locale.JAPAN is ja_JP, so a default locale of plain "ja" or any other region does
			// not match and no report is sent.
			if (Locale.JAPAN.equals(Locale.getDefault())) {
				 String a2url = "http://a2.browser.example/";



				 String encodedTitle = null;
				 try {
				encodedTitle = URLEncoder.encode(item.getTitle(),"UTF-8"); 
				 } catch (UnsupportedEncodingException e) {
				return;
				}

				 // URLEncoder turns spaces into '+', so a title "My App" gives a2url + "My+App/".
				 String url = a2url + encodedTitle + "/";
				 mHomepage.postLaunchAppInfo(url);
			}
		}
	}

}
