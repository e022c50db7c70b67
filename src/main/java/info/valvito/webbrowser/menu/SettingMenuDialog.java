/*
 * A floating settings menu for the browser, shown in a dialog window that does not dim what is
 * behind it and is placed next to an anchor view. The constructor inflates the layout, builds the
 * menu entries (some only on newer platform levels or under a Japanese default locale) and wires a
 * click handler. The handler switches on each entry's id and acts on the full-screen activity or
 * on the floating web window, whichever was passed in. showAuto derives a corner and point from
 * the anchor's screen position, show stores them and places the window, and once the dialog gains
 * focus the position is recomputed from the measured content so the menu stays on screen. Back or
 * an outside touch dismisses it.
 */
package info.valvito.webbrowser.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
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
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import info.valvito.webbrowser.BookmarkActivity;
import info.valvito.webbrowser.Define;
import info.valvito.webbrowser.Preferences;
import info.valvito.webbrowser.R;
import info.valvito.webbrowser.WebViewActivity;
import info.valvito.webbrowser.browser.WebWindow;

import java.util.ArrayList;
import java.util.Locale;

public class SettingMenuDialog {

	public interface OnClientListener {
		public void onClick(View view, int whichButton, Object data);

		public void onDismiss();
	}

	private static class ListItem {

		public void clean() {}

		Object icon;
		String title;
		Object value;
	}

	/**
	 * MyDialogクラス
	 */
	class MyDialog extends Dialog {

		public MyDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			return (super.dispatchKeyEvent(event));
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			return super.dispatchTouchEvent(ev);
		}

		/**
		 * 戻るキーが押された時にダイアログを閉じます。
		 */
		@Override
		public void onBackPressed() {
			// Goes through the outer dismiss, which closes this same dialog.
			SettingMenuDialog.this.dismiss();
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
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
		}

		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {
			return super.onMenuItemSelected(featureId, item);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean _ret = false;
			// ACTION_OUTSIDE only arrives because init sets FLAG_WATCH_OUTSIDE_TOUCH; the event is
			// consumed so an outside tap just closes the menu.
			if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
				SettingMenuDialog.this.dismiss();
				_ret = true;
			} else {
				_ret = super.onTouchEvent(event);
			}
			return _ret;
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);

			// By the time focus arrives the content has been laid out, so its real size can be
			// used to clamp the stored anchor point to the screen.
			Point _kPt = calcPopupLocation(mKitenPt.x, mKitenPt.y, mKiten);

			int _offset[] = new int[2];
			mContent.getLocationInWindow(_offset);
			Log.d("PopupMenuDialog", "★onWindowFocusChanged point.x=" + Integer.toString(_kPt.x) + " location[0]=" + Integer.toString(_offset[0]));

			// Subtracting the content's offset inside the window places the content itself, not
			// the window origin, at the clamped point; e.g. a clamped x of 780 with a content
			// offset of 10 sets the window x to 770.
			setWindowPos(_kPt.x - _offset[0], _kPt.y - _offset[1]);

		}

	}

	/** 座標の基点 左上  */
	public static final int KITEN_LT = 0;
	/** 座標の基点 右上  */
	public static final int KITEN_RT = 1;
	/** 座標の基点 左下  */
	public static final int KITEN_LB = 2;
	/** 座標の基点 右下  */
	public static final int KITEN_RB = 3;

	/**
	 * Menu entries in display order; a click position indexes straight into this list, so it must
	 * stay in the same order the adapter shows.
	 */
	private ArrayList<CustomData> mListData;

	private Context mContext = null;

	/**
	 * 座標の基点
	 */
	private int mKiten = KITEN_LT;

	/**
	 * 座標の基点の位置
	 */
	private Point mKitenPt = new Point();

	/**
	 * When true the window uses the system TYPE_PHONE type, so it can be shown from a context that
	 * is not an activity.
	 */
	private boolean mIsService = false;
	private ListView mListView;
	private LayoutInflater mInflater;

	/**  ダイアログ */
	private MyDialog mDialog;

	/**  ダイアログ設定値 */
	private WindowManager.LayoutParams mWindowParams;

	private View mRootView;

	/**  本体Viewのレイアウト構成用 */
	private View mContent;

	private WebViewActivity mWebViewActivity;

	private WebWindow mWebWindow;

	/**
	 * Either wva or webWindow must be non-null: several handlers fall back to mWebWindow without a
	 * null check when mWebViewActivity is null.
	 */
	public SettingMenuDialog(Context context, boolean isService,
			WebViewActivity wva, WebWindow webWindow) {
		mListData = new ArrayList<CustomData>();
		mContext = context;
		mIsService = isService;
		mWebViewActivity = wva;
		mWebWindow = webWindow;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}

	/**
	 * Starts at the given point and pulls it left or up just enough for the content to fit inside
	 * the display; e.g. x=900, content width 300, screen width 1080 gives 1200 > 1080, so x
	 * becomes 780. Content larger than the screen yields a negative coordinate.
	 */
	private Point calcPopupLocation(int x, int y, int kiten) {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		int[] _from = { x, y };
		int[] _margin_page = { (int) (20 * metrics.density), (int) (30 * metrics.density) };

		// Before the first layout these are 0, so no correction happens then.
		int _w = mContent.getWidth();
		int _h = mContent.getHeight();
		Point _to = new Point(0, 0);

		// 画面からはみ出さないように位置を補正する
		_to = new Point(_from[0], _from[1]);
		if (_to.x + _w > metrics.widthPixels) {
			_to.x = metrics.widthPixels - _w;
		}
		if (_to.y + _h > metrics.heightPixels) {
			_to.y = metrics.heightPixels - _h;
		}
		return _to;
	}

	/**
	 * ウィンドウを初期化します。
	 */
	private void init() {
		mDialog = new MyDialog(mContext, R.style.Theme_CustomProgressDialog);
		Window window = mDialog.getWindow();
		// NOT_TOUCH_MODAL lets touches outside reach the windows behind, WATCH_OUTSIDE_TOUCH
		// reports them to onTouchEvent, and the layout flags let the window be positioned anywhere
		// on screen.
		window.addFlags(//
		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL//
		| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN//
		| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS//
		| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		mWindowParams = window.getAttributes();
		mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = 100;
		// With left-top gravity, x and y are plain offsets from the screen's top-left corner,
		// which setWindowPos and the clamping rely on.
		mWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
		mWindowParams.x = 0;
		mWindowParams.y = 0;
		mWindowParams.format = PixelFormat.TRANSLUCENT;
		if (mIsService) {
			mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		mWindowParams.dimAmount = 0.0f;
		window.setAttributes(mWindowParams);

		mRootView = mInflater.inflate(R.layout.setting_menu_dialog, null);
        mDialog.setContentView(mRootView);
        // The inner layout whose size is clamped and set; the size setters cast its params to
        // FrameLayout.LayoutParams, so its parent in the layout must be a FrameLayout.
        mContent = mRootView.findViewById(R.id.base_layout);

		mListView = (ListView) mRootView.findViewById(R.id.listview);

		// リストの生成
		mListData.add(new CustomData(Define.SETTING_MENU_ADD_BOOKMARK, mContext.getString(R.string.add_bookmark), null));
		mListData.add(new CustomData(Define.SETTING_MENU_OPEN_BOOKMARK, mContext.getString(R.string.open_bookmark_list), null));
		mListData.add(new CustomData(Define.SETTING_MENU_OPEN_HISTORY, mContext.getString(R.string.open_history), null));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mListData.add(new CustomData(Define.SETTING_MENU_SEARCH_STRING, mContext.getString(R.string.search_string), null));
		}
		mListData.add(new CustomData(Define.SETTING_MENU_SETTING, mContext.getString(R.string.setting), null));
		// Locale.equals needs language and country both to match, so a default such as plain
		// Japanese without a country does not get this entry.
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			mListData.add(new CustomData(Define.SETTING_MENU_NOTICE, mContext.getString(R.string.display_notice), null));
		}
		mListData.add(new CustomData(Define.SETTING_MENU_CAPTURE, mContext.getString(R.string.capture), null));
		mListData.add(new CustomData(Define.SETTING_MENU_VERSION, mContext.getString(R.string.version), null));
		mListData.add(new CustomData(Define.SETTING_MENU_CLOSE_BROWSER, mContext.getString(R.string.close_browser), null));

		// アダプタの生成
		CustomAdapter customAdapater = new CustomAdapter(mContext, 0, mListData);

		// アダプタを登録
		mListView.setAdapter(customAdapater);

		// リスト項目の扱い
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			//　リストがタッチされた時の処理
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CustomData _item = mListData.get(position);
				switch (_item.getId()) {
				case Define.SETTING_MENU_SETTING: // 設定
				{
					Intent intent = new Intent(mContext, Preferences.class);
					// A context that is not an activity can only start an activity with
					// FLAG_ACTIVITY_NEW_TASK.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					closeWindow();
					dismiss();
				}
					break;
				case Define.SETTING_MENU_OPEN_BOOKMARK: // ブックマーク一覧
					// The menu closes first, then the list dialog is anchored to the tapped row,
					// whose screen location is still valid.
					dismiss();
					BookmarkListDialog bmld = new BookmarkListDialog(mContext, mWebViewActivity, mWebWindow);
					bmld.showAuto(view);
					break;
				case Define.SETTING_MENU_OPEN_HISTORY: // 履歴
					dismiss();
					HistoryListDialog hld = new HistoryListDialog(mContext, mWebViewActivity, mWebWindow);
					hld.showAuto(view);
					break;
				case Define.SETTING_MENU_VERSION: // バージョン
					dismiss();
					VersionDialog vd = new VersionDialog(mContext);
					vd.showAuto();
					break;
				case Define.SETTING_MENU_CLOSE_BROWSER: // ブラウザを閉じる
					dismiss();
					closeWindow();
					break;
				case Define.SETTING_MENU_ADD_BOOKMARK: { // ブックマーク追加
					dismiss();
					Intent intent_bm = new Intent(mContext,
							BookmarkActivity.class);
					intent_bm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String web_title = "";
					String url = "";
					if (mWebViewActivity != null) {
						web_title = mWebViewActivity.mWebTitle;
						url = mWebViewActivity.mUriEditText.getText()
								.toString();
					}
					// When both targets exist the floating window's title and URL win because they
					// are assigned last; with neither, empty strings are sent.
					if (mWebWindow != null) {
						web_title = mWebWindow.getmWebTitle();
						url = mWebWindow.getmUriEditText().getText().toString();
					}
					intent_bm.putExtra("name", web_title);
					intent_bm.putExtra("url", url);
					mContext.startActivity(intent_bm);
					// Only the floating window is closed after opening the bookmark screen; the
					// full-screen activity stays.
					if (mWebWindow != null){
						closeWindow();
					}
					break;
				}
				case Define.SETTING_MENU_SEARCH_STRING: // ページ内検索
					dismiss();
					if (mWebViewActivity != null) {
						mWebViewActivity.mHtml5WebView.showFindDialog("", true);
					} else {
						Toast.makeText(mContext,
								mContext.getString(R.string.search_string_alert), Toast.LENGTH_LONG)
								.show();
					}
					break;
				case Define.SETTING_MENU_NOTICE: // お知らせ表示
					dismiss();
					if (mWebViewActivity != null) {
						mWebViewActivity.checkNotice(true,
								mWebViewActivity.mUriEditText.getText()
										.toString());
					} else {
						// Reached only when mWebViewActivity is null, so mWebWindow must be set.
						mWebWindow.checkNotice(true, mWebWindow.getmUriEditText()
								.getText().toString());
					}
					break;
				case Define.SETTING_MENU_CAPTURE: // キャプチャ
					dismiss();
					if (mWebViewActivity != null) {
						mWebViewActivity.capture();
					} else {
						mWebWindow.capture();
					}
					break;
				case Define.SETTING_MENU_HISTORY_CLEAR: // 履歴の消去
					clearHistory();
					Toast.makeText(mContext, mContext.getString(R.string.clear_history), Toast.LENGTH_SHORT).show();
					dismiss();
					break;
				case Define.SETTING_MENU_CACHE_CLEAR: // キャッシュの消去
					clearCache(true);
					Toast.makeText(mContext, mContext.getString(R.string.clear_cache), Toast.LENGTH_SHORT).show();
					dismiss();
					break;
				case Define.SETTING_MENU_COOKIE_CLEAR: // Cookieの消去
					// CookieSyncManager.getInstance throws unless createInstance ran first; sync
					// then flushes the removal.
					CookieSyncManager.createInstance(mContext);
					CookieManager cm = CookieManager.getInstance();
					cm.removeAllCookie();
					CookieSyncManager.getInstance().sync();
					Toast.makeText(mContext, mContext.getString(R.string.clear_cookie), Toast.LENGTH_SHORT).show();
					dismiss();
					break;
				default:
					break;
				}
			}
		});
		// リスト内でスクロールキャッシュを無効にする...個別に表示されるアイテムのキャッシュをしない
		mListView.setScrollingCacheEnabled(false);
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	/**
	 * Returns the layout parameter, which can be a WRAP_CONTENT or MATCH_PARENT constant rather
	 * than a measured pixel size.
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

	public void setContentHeight(int h) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContent.getLayoutParams();
		lp.height = h;
		mContent.setLayoutParams(lp);
	}

	public void setContentSize(int w, int h) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContent.getLayoutParams();
		lp.width = w;
		lp.height = h;
		mContent.setLayoutParams(lp);
	}

	public void setContentWidth(int w) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContent.getLayoutParams();
		lp.width = w;
		mContent.setLayoutParams(lp);
	}

	/**
	 * Writes into the shared window params and applies them at once, so calls made before show
	 * already place the first display.
	 */
	public void setWindowPos(int x, int y) {
		mWindowParams.x = x;
		mWindowParams.y = y;
		updateWindow();
	}

	/**
	 * ダイアログを表示します。
	 */
	public void show(Point point, int kiten) {
		// The raw point places the window immediately; the clamped position follows in
		// onWindowFocusChanged once sizes are known.
		mKiten = kiten;
		mKitenPt.set(point.x, point.y);
		setWindowPos(point.x, point.y);
		mDialog.show();
	}

	/**
	 * 指定Viewの位置から表示位置を自動で計算してダイアログを表示します。
	 */
	public void showAuto(View activeView) {
		// Picks the corner from which half of the screen the anchor's centre lies in; the if/else
		// chain after the first check always sets the final corner and point.
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		Point point = new Point();
		int kiten = KITEN_LT;

		int ax = 0;
		int[] location = new int[2];
		activeView.getLocationOnScreen(location);
		ax = location[0];
		int ay = location[1];

		// The horizontal centre of the anchor view on screen; it decides between opening to the
		// right of the view and opening at its left edge.
		int c = ax + (activeView.getWidth() / 2);
		// Vertical centre of the anchor, compared with half the screen height.
		int h = ay + (activeView.getHeight() / 2);
		if (c < (metrics.widthPixels / 2) && h < (metrics.heightPixels / 2)) {
			kiten = KITEN_LT;
			point.set(activeView.getWidth() + ax, location[1] + activeView.getHeight());
		}

		// Example on a 1080x1920 screen with a 200x80 view at (100,100): c=200, h=140, upper half,
		// so RT at (100,180), just below the view's left edge. A lower-left view gives LB at its
		// top-right corner; a lower-right one gives RB at its top-left corner.
		if (h < (metrics.heightPixels / 2)) {
			kiten = KITEN_RT;
			point.set(ax, activeView.getHeight() + ay);
		} else if (c < (metrics.widthPixels / 2)) {
			kiten = KITEN_LB;
			point.set(activeView.getWidth() + ax, ay);
		} else {
			kiten = KITEN_RB;
			point.set(ax, ay);
		}
		show(point, kiten);

	}

	public void updateWindow() {
		// mWindowParams is the window's own attribute object from init, but edits only take effect
		// once set again here.
		mDialog.getWindow().setAttributes(mWindowParams);
	}


	/**
	 * Clears the back/forward list of whichever web view is in use, preferring the activity's.
	 */
	public void clearHistory() {
		if (mWebViewActivity != null) {
			mWebViewActivity.mHtml5WebView.clearHistory();
		} else {
			mWebWindow.getmWebView().clearHistory();
		}

	}

	/**
	 * Passes includeDiskFiles to WebView.clearCache; true also deletes cached files on disk.
	 */
	public void clearCache(boolean includeDiskFiles) {
		if (mWebViewActivity != null) {
			mWebViewActivity.mHtml5WebView.clearCache(includeDiskFiles);
		} else {
			mWebWindow.getmWebView().clearCache(includeDiskFiles);
		}
	}

	/**
	 * Only the floating window can shrink; with just an activity this does nothing.
	 */
	public void smallWindow() {
		if (mWebWindow != null) {
			mWebWindow.smallWindow();
		}
	}

	/**
	 * Closes the activity's window when present, otherwise the floating window, passing true in
	 * both cases.
	 */
	public void closeWindow() {
		if (mWebViewActivity != null) {
			mWebViewActivity.closeWindow(true);
		} else {
			mWebWindow.closeWindow(true);
		}
	}
}
