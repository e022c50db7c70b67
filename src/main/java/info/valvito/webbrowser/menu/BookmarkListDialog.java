/*
 * Builds a floating, non-modal bookmark picker window and sends the chosen entry to the browser.
 * The constructor fills one shared list in this order: a management entry at position 0, one row
 * per folder from foldertable, then the standard bookmarks. On first use the standard bookmarks
 * are copied from the platform bookmark provider and saved to bookmarktable in the background;
 * after that they are read back from the table. Tapping a folder row expands or collapses its
 * bookmarks directly below it, and mFolderMap records which folders are open. Callers place the
 * window with show or showAuto, and back, an outside touch or picking an entry dismisses it.
 */
package info.valvito.webbrowser.menu;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Browser;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import info.valvito.webbrowser.AppUtil;
import info.valvito.webbrowser.BookmarkManageActivity;
import info.valvito.webbrowser.DatabaseHelper;
import info.valvito.webbrowser.R;
import info.valvito.webbrowser.WebViewActivity;
import info.valvito.webbrowser.browser.WebWindow;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarkListDialog {
	private final boolean DEBUG = false;
	/**
	 * show stores one of these in mKiten together with the point; showAuto always passes KITEN_LT.
	 */
	public static final int KITEN_LB = 2;
	public static final int KITEN_LT = 0;
	public static final int KITEN_RB = 3;

	public static final int KITEN_RT = 1;

	private Context mContext;

	private Point mKitenPt = new Point();

	private WindowManager.LayoutParams mWindowParams;

	private int mKiten;
	private MyDialog mDialog;
	private View mRootView;
	private View mContent;

	private WebViewActivity mWebViewActivity;
	private WebWindow mWebWindow;
	// ----- for list view -----
	private ListView mListView;
	private LayoutInflater mInflater;
	/**
	 * Backs the list view, since the adapter is built over this list; the click handler and
	 * closeFolder read it by position, so they rely on the adapter's insert and remove acting on
	 * this same list.
	 */
	private ArrayList<CustomData> mListData = new ArrayList<CustomData>();
	/**
	 * Holds the bookmarks read from the platform provider during a first import, so
	 * saveDefaultBookmarks can write them to bookmarktable afterwards.
	 */
	private ArrayList<CustomData> mStandardListData = new ArrayList<CustomData>();
	
	// ----- end: for list view -----
	private HashMap<String, Boolean> mFolderMap = new HashMap<String, Boolean>();
	/**
	 * Serves the folder and standard-bookmark queries; each query opens and closes its database on
	 * the calling thread.
	 */
	DatabaseHelper mHelper;

	public static interface OnClientListener {
		public void onClick(View v, int id, Object data);

		public void onDismiss();
	}

	/**
	 * Either webViewActivity or webWindow may be null, because the click handler checks each one.
	 * init runs here, so the list is filled and the dialog is built before show can be called.
	 */
	public BookmarkListDialog(Context context, WebViewActivity webViewActivity,	WebWindow webWindow) {
		mContext = context;
		mWebViewActivity = webViewActivity;
		mWebWindow = webWindow;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHelper = new DatabaseHelper(mContext);
		init();
	}

	private void init() {
		mDialog = new MyDialog(mContext, R.style.Theme_CustomProgressDialog);

		Window window = mDialog.getWindow();
		/*
		 * FLAG_LAYOUT_IN_SCREEN
		 * : ウィンドウを画面全体の中に配置する
		 * FLAG_LAYOUT_NO_LIMITS
		 * : 画面制限を考慮せず制限外。ソフトウェアキー領域まで配置できる
		 * FLAG_NOT_TOUCH_MODAL: モーダルにしない(このフラグがないと背後のタッチイベントが効かない)
		 * FLAG_WATCH_OUTSIDE_TOUCH: ウィンドウ外のタッチを ACTION_OUTSIDE で受け取る
		 */
		window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		// Together with dimAmount 0, this keeps the page behind the non-modal window undimmed.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		mWindowParams = window.getAttributes();
		mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = 200;
		// With LEFT and TOP gravity, the x and y that setWindowPos writes are pixel offsets from
		// the screen's top-left corner.
		mWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
		mWindowParams.x = 0;
		mWindowParams.y = 0;
		mWindowParams.format = PixelFormat.TRANSLUCENT;
		if (!(mContext instanceof Activity)) {
			// Only a dialog shown from the service (the floating window) needs a system window type;
			// the full-screen browser's is a window of its activity and needs no overlay permission.
			mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		mWindowParams.dimAmount = 0;

		// Edits to mWindowParams take effect only once they are applied back to the window, which
		// is why setWindowPos calls updateWindow.
		window.setAttributes(mWindowParams);

		// レイアウト定義読み込み
		mRootView = mInflater.inflate(R.layout.bookmark_list_dialog, null);
		mDialog.setContentView(mRootView);
		mContent = mRootView.findViewById(R.id.base_layout);
		// ---------- for list view -----------
		// リストビューの設定
		mListView = (ListView) mRootView.findViewById(R.id.listview);
		// The management entry is added first so it sits at position 0; the click handler
		// recognises it by its id of -1.
		mListData.add(new CustomData(-1, mContext
				.getString(R.string.bookmark_manage_title), null));
		// Rows are filled before the adapter exists, so these first rows need no change
		// notification.
		getBookmarks();
		final CustomAdapter customAdapater = new CustomAdapter(mContext, 0,
				mListData);
		mListView.setAdapter(customAdapater);
		mListView.setScrollingCacheEnabled(false);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the current list, including rows of any expanded folder
				// above it, so it still matches after folders open or close.
				CustomData data = mListData.get(position);
				if (data.isFolder()) {
					// The folder row's label is also the folder value its bookmarks carry in
					// bookmarktable.
					readBookmarksFromFolder(data.getLabel(), position);
				} else {
					if (data.getId() == -1) {
						// ブックマーク管理へ遷移
						Intent intent_bm = new Intent(mContext,	BookmarkManageActivity.class);
						// NEW_TASK is required when mContext is not an activity, as for a dialog
						// shown from the service.
						intent_bm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent_bm);
						dismiss();
						// 検索ウィンドウを閉じる
						if(mWebWindow!=null){
							mWebWindow.closeWindow(true);
						}
					} else {
						// If both targets are set, each one receives the URL and the event id.
						if(mWebViewActivity!=null){
							mWebViewActivity.mHttpApi.setmEventId("A3");
							mWebViewActivity.goBrowsing(data.getUrl());
						}
						if(mWebWindow!=null){
							mWebWindow.mHttpApi.setmEventId("A3");
							mWebWindow.goBrowsing(data.getUrl());
						}
						dismiss();
					}
				}
			}
        });
		// ---------- end: for list view -----------
		BaseDialogLayout base = new BaseDialogLayout(mContext);
		base.setTitle(mRootView);
	}

	/**
	 * A folder has no map entry until it is first tapped, so a missing key counts as closed: the
	 * first tap opens it and the second closes it.
	 */
	private void readBookmarksFromFolder(String folder, int position) {
		if(mFolderMap.containsKey(folder) && mFolderMap.get(folder)){
			closeFolder(folder, position);
		} else {
			openFolder(folder, position);
		}
	}

	/**
	 * Inserts the folder's bookmarks in number order directly after the folder row. Example: a
	 * folder at position 3 with two bookmarks gets them at positions 4 and 5. The folder is marked
	 * open even when it holds no rows.
	 */
	private void openFolder(String folder, int position) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String query= "select * from bookmarktable where folder = ? order by number";
		Cursor c =db.rawQuery(query, new String[] { folder });
		int rowcount = c.getCount();
		if (rowcount !=0 ){
			CustomAdapter adapter = (CustomAdapter) mListView.getAdapter();
			c.moveToFirst();
			for (int i=1 ; i <= rowcount ; i++) {
		    	CustomData data = new CustomData(c.getInt(0), c.getString(1), null, c.getString(2), false, true);
		    	adapter.insert(data, position + i);
		        c.moveToNext();
		    }
		}
		c.close();
		db.close();
		mFolderMap.put(folder, true);
	}

	/**
	 * Removes as many rows after the folder as the table now holds for it, always taking position
	 * + 1 because each removal shifts the next row up. Example: folder at 3 with two rows: the row
	 * at 4 is removed twice.
	 */
	private void closeFolder(String folder, int position) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String query= "select * from bookmarktable where folder = ?";
		Cursor c =db.rawQuery(query, new String[] { folder });
		int count = c.getCount();
		CustomAdapter adapter = (CustomAdapter) mListView.getAdapter();
		for(int i=0; i<count; i++)
		{
			CustomData data = mListData.get(position + 1);
			adapter.remove(data);
		}
		c.close();
		db.close();
		mFolderMap.put(folder, false);
	}

	/**
	 * Folders come before standard bookmarks because rows are appended in call order.
	 */
	private void getBookmarks(){
		getOriginalBookmarkFolder();
		getDefaultBookmarks();
	}

	/**
	 * Each folder row gets id 9999 and no URL; column 1 of foldertable supplies the label.
	 */
	private void getOriginalBookmarkFolder() {
		DatabaseHelper helper = new DatabaseHelper(mContext);
		SQLiteDatabase db = helper.getWritableDatabase();
		String query= "select * from foldertable order by number";
		Cursor c =db.rawQuery(query, null);
		int rowcount = c.getCount();
		if (rowcount !=0 ){
		    c.moveToFirst();
		    for (int i=0 ; i < rowcount ; i++) {
		    	mListData.add(new CustomData(9999, c.getString(1), null, null, true));
		        c.moveToNext();
		    }
		}
		c.close();
		db.close();
	}

	/**
	 * Reads the platform bookmarks, not history entries, into both lists and then saves them to
	 * this app's table.
	 */
	private void importDefaultBookmarks() {
		ContentResolver resolver = mContext.getContentResolver();
		String[] projection = { Browser.BookmarkColumns.URL,
				Browser.BookmarkColumns.TITLE };
		String selection = Browser.BookmarkColumns.BOOKMARK + "= 1";
		Cursor cursor = resolver.query(Browser.BOOKMARKS_URI, projection,
				selection, null, null);

		// When the provider returns no cursor, the flag is set at once, so later dialogs skip the
		// import and read bookmarktable instead.
		if (cursor == null) {
			// ネイティブブックマークが存在しない場合
			SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("import_bookmark", true);
			edit.commit();
		} else {
			Toast.makeText(mContext, mContext.getString(R.string.bookmark_import), Toast.LENGTH_LONG).show();		
			int urlIndex = cursor
					.getColumnIndex(Browser.BookmarkColumns.URL);
			int titleIndex = cursor
					.getColumnIndex(Browser.BookmarkColumns.TITLE);

			cursor.moveToFirst();
			int i = 1;
			int rowcount = cursor.getCount();
			// Each row goes to mListData through addAll to show now, and to mStandardListData to
			// be saved.
			if (rowcount > 0) {
				do {
					String url = cursor.getString(urlIndex);
					String title = cursor.getString(titleIndex);
					mStandardListData.add(new CustomData(0, title, null, url));
					i++;
				} while (cursor.moveToNext());
				mListData.addAll(mStandardListData);
			} else {
				// インポートするブックマークがない場合
				Toast.makeText(mContext, mContext.getString(R.string.no_bookmark), Toast.LENGTH_SHORT).show();	
				// The Handler is bound to the thread that builds the dialog, so dismiss runs there
				// about two seconds after the empty-list toast appears.
				final Handler mHandler = new Handler();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								dismiss();
							}
						});
					}
				}).start();
			}
			cursor.close();
			// This runs even with zero rows; nothing is inserted then, but the flag is still set,
			// so the import is not tried again.
			saveDefaultBookmarks();
		}
	}

	/**
	 * Writes each imported bookmark under the standard folder name with number 9999, so all of
	 * them share one sort key. The import flag is set only in onPostExecute, after the rows are
	 * written, so a later getDefaultBookmarks reads them from bookmarktable.
	 */
	private void saveDefaultBookmarks() {
		AsyncTask task = new AsyncTask(){
			@Override
			protected Object doInBackground(Object... params) {
				// Its own helper: a folder tap meanwhile opens and closes mHelper's database on the
				// main thread, which would close this one too.
				SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();
				for (CustomData item : mStandardListData) {
					ContentValues values = new ContentValues();
		    		values.put("name", item.getLabel());
		    		values.put("url", item.getUrl());
		    		values.put("folder", mContext.getString(R.string.bookmark_standard));
		    		values.put("number", 9999);
		    		db.insert("bookmarktable", null, values);
				}
				db.close();
				return null;
			}
			@Override
            protected void onPostExecute(Object obj){
				SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("import_bookmark", true);
				edit.commit();		
			}
		};
		task.execute();
	}

	/**
	 * The import_bookmark preference chooses the source. While it is false, the platform provider
	 * is read; once it is true, rows of the standard folder come from bookmarktable in number
	 * order, with column 1 as the label and column 2 as the URL.
	 */
	public void getDefaultBookmarks() {
		SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
		boolean isImport = pref.getBoolean(
				"import_bookmark", false);
		if (!isImport) {
			importDefaultBookmarks();
		} else {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			String query= "select * from bookmarktable where folder = ? order by number";
			Cursor c =db.rawQuery(query, new String[] { mContext.getString(R.string.bookmark_standard) });
			int rowcount = c.getCount();
			if (rowcount !=0 ){
			    c.moveToFirst();
			    for (int i=1 ; i <= rowcount ; i++) {
			    	CustomData data = new CustomData(c.getInt(0), c.getString(1), null, c.getString(2), false);
			    	mListData.add(data);
			        c.moveToNext();
			    }
			}
			c.close();
			db.close();
		}
	}
	
	/**
	 * Logs every bookmarktable row's columns 1 to 3 as name, url and folder, the column order the
	 * other queries read by index.
	 */
	private void checkDB() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String query= "select * from bookmarktable";
		Cursor c =db.rawQuery(query, null);
		int rowcount = c.getCount();
		if (rowcount !=0 ){
		    c.moveToFirst();
		    for (int i=0; i < rowcount ; i++) {
		    	Log.d("BookmarkListDialog" ,"name = " + c.getString(1));
		    	Log.d("BookmarkListDialog" ,"url = " + c.getString(2));
		    	Log.d("BookmarkListDialog" ,"folder = " + c.getString(3));
		    	c.moveToNext();
		    }
		}
		c.close();
		db.close();
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	/**
	 * Returns the layout parameter rather than the measured size, so the value can be a
	 * WRAP_CONTENT or MATCH_PARENT constant instead of pixels.
	 */
	public int getContentHeight() {
		return mContent.getLayoutParams().height;
	}

	public int getContentWidth() {
		return mContent.getLayoutParams().width;
	}

	public int getWindowX() {
		return mWindowParams.x;
	}

	public int getWindowY() {
		return mWindowParams.y;
	}

	public boolean isShowing() {
		return mDialog.isShowing();
	}

	/**
	 * The cast requires base_layout's parent to be a FrameLayout; any other parent would throw a
	 * ClassCastException here and in the other two setters.
	 */
	public void setContentHeight(int height) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mContent
				.getLayoutParams();
		layoutParams.height = height;
		mContent.setLayoutParams(layoutParams);
	}

	public void setContentSize(int width, int height) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mContent
				.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		mContent.setLayoutParams(layoutParams);
	}

	public void setContentWidth(int width) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mContent
				.getLayoutParams();
		layoutParams.width = width;
		mContent.setLayoutParams(layoutParams);
	}

	/**
	 * Takes effect at once, even while the dialog is showing, because updateWindow re-applies the
	 * attributes.
	 */
	public void setWindowPos(int x, int y) {
		mWindowParams.x = x;
		mWindowParams.y = y;
		updateWindow();
	}

	/**
	 * The position is applied before show so the window appears in place rather than at 0,0.
	 */
	public void show(Point point, int kiten) {
		mKiten = kiten;
		mKitenPt.set(point.x, point.y);
		setWindowPos(point.x, point.y);
		mDialog.show();
	}

	/**
	 * Centres a box of 300 by 270 dp on the screen. Example: a screen 1080 px wide at density 3
	 * gives x = (1080 - 900) / 2 = 90, and one 1920 px high gives y = (1920 - 810) / 2 = 555.
	 */
	public void showAuto(View view) {
		DisplayMetrics displayMetrics = mContext.getResources()
				.getDisplayMetrics();
		Point point = new Point();
		int x = (int) ((displayMetrics.widthPixels - (300 * displayMetrics.density)) / 2);
		int y = (int) ((displayMetrics.heightPixels - (270 * displayMetrics.density)) / 2);
		point.set(x, y);
		show(point, KITEN_LT);		
	}

	public void updateWindow() {
		mDialog.getWindow().setAttributes(mWindowParams);
	}

	// ********************************************************************************
	class MyDialog extends Dialog {

		/**
		 * Routes back presses and outside touches to the outer dismiss; the remaining overrides
		 * only pass through to super.
		 */
		public MyDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			return super.dispatchKeyEvent(event);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			return super.dispatchTouchEvent(ev);
		}

		/**
		 * Back closes through the outer dismiss, the same path a selection takes.
		 */
		@Override
		public void onBackPressed() {
			BookmarkListDialog.this.dismiss();
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			return super.onContextItemSelected(item);
		}

		@Override
		public void onContextMenuClosed(Menu menu) {
			super.onContextMenuClosed(menu);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, view, menuInfo);
		}

		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {
			return super.onMenuItemSelected(featureId, item);
		}

		/**
		 * getActionMasked needs API 8, hence the annotation. ACTION_OUTSIDE arrives only because
		 * init set FLAG_WATCH_OUTSIDE_TOUCH. The event is consumed and closes the dialog, while
		 * FLAG_NOT_TOUCH_MODAL lets the touch also reach the window behind.
		 */
		@TargetApi(Build.VERSION_CODES.FROYO)
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean result = true;

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_OUTSIDE:
				BookmarkListDialog.this.dismiss();
				break;
			default:
				result = super.onTouchEvent(event);
				break;
			}
			return result;
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
		}
	}
	
}
