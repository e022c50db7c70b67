/*
 * Shows a small floating, undimmed window for renaming a bookmark. The name field starts with the
 * label given to the constructor, and OK writes the field's text as the new title of the provider
 * rows whose title equals that label, then closes. Position lives in one shared
 * WindowManager.LayoutParams object: setWindowPos edits its x and y, and updateWindow pushes it to
 * the window, so show and showAuto place the window before it appears. show also records the
 * anchor point, which MyDialog reuses on each focus change to pull the window back inside the
 * screen. Cancel, back and a tap outside only close it.
 */
package info.valvito.webbrowser.menu;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.provider.Browser;
import android.util.DisplayMetrics;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.valvito.webbrowser.R;
import info.valvito.webbrowser.browser.WebWindow;

import java.util.ArrayList;

public class UpdateBookmarkDialog {
	private MyDialog			mDialog;
	private View				mRootView;
	private LayoutInflater		mInflater;
	private WindowManager.LayoutParams mWindowParams;
	private Context				mContext;
	private boolean				mIsService;
	private EditText            mNameEdit;
	private TextView			mUrlText;
	private Button				mOkBtn;
	private Button				mCancelBtn;
	
	/** 矩形の表示コンテンツ */
	private View				mContent;
	
	/** リストビュー */
	private ListView			mListView;
	private ArrayList<CustomData> mListData = new ArrayList<CustomData>();

	/** 基準点座標 */
	private Point				mKitenPt = new Point();
	private int					mKiten;
	public static final int	KITEN_LT = 0;
	public static final int KITEN_RT = 1;
	public static final int KITEN_LB = 2;
	public static final int KITEN_RB = 3;

	private WebWindow mWebWindow;
	private String mLabel;
	private String mUrl;
	
	
	/**
	 * Label and URL must be stored before init runs, because init copies them into the name field
	 * and URL text and keeps mLabel as the update key.
	 */
	public UpdateBookmarkDialog(Context context, WebWindow webWindow,
			                      String label, String url) {
		mContext = context;
		mWebWindow = webWindow;
		mLabel = label;
		mUrl = url;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}

	private void init() {
		mDialog = new MyDialog(mContext, R.style.Theme_CustomProgressDialog);
		Window window = mDialog.getWindow();
		// NOT_TOUCH_MODAL lets touches outside the window reach whatever lies behind it, while
		// WATCH_OUTSIDE_TOUCH still reports them to MyDialog as ACTION_OUTSIDE, which closes the
		// dialog.
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		//ウィンドウ位置や透明度を設定する
		mWindowParams = window.getAttributes();
		mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = 200;
		// With LEFT|TOP gravity, x and y are offsets from the screen's top-left corner, so every
		// position passed to setWindowPos is in screen pixels.
		mWindowParams.gravity	= Gravity.LEFT | Gravity.TOP;
		mWindowParams.x		= 0;
		mWindowParams.y		= 0;
		mWindowParams.format	= PixelFormat.TRANSLUCENT;// TRANSPARENT = 完全透明
		mWindowParams.type	= WindowManager.LayoutParams.TYPE_PHONE;
		mWindowParams.dimAmount	= 0; // 0.6f = 背景の暗さ
		// mWindowParams stays the live object for later moves, and edits to it reach the window
		// only through updateWindow.
		window.setAttributes(mWindowParams);
		
		//ルートなるビュー
		mRootView = mInflater.inflate(R.layout.update_bookmark_dialog, null);
		mDialog.setContentView(mRootView);
		
		//コンテンツを取得
		mContent	= mRootView.findViewById(R.id.base_layout);
		mNameEdit = (EditText)mRootView.findViewById(R.id.editName);
		// The user may edit this text, but the update still matches rows by the unchanged mLabel.
		mNameEdit.setText(mLabel);
		mUrlText = (TextView)mRootView.findViewById(R.id.url);
		mUrlText.setText(mUrl);
		mOkBtn = (Button)mRootView.findViewById(R.id.ok);
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The provider update runs first, then the window closes and the short toast
				// appears.
				updateDefaultBookmark();
				dismiss();
				Toast.makeText(mContext, "標準ブックマークに更新しました", Toast.LENGTH_SHORT).show();
			}
		});
		mCancelBtn = (Button)mRootView.findViewById(R.id.cancel);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	/**
	 * Writes to the platform bookmarks provider; BOOKMARK "1" marks the row as a bookmark rather
	 * than a history entry. Rows are picked by an exact title match against the label the dialog
	 * was opened with, and get the name field's current text as their title.
	 */
	public void updateDefaultBookmark(){
		ContentValues values = new ContentValues();
		values.put(Browser.BookmarkColumns.BOOKMARK, "1");
		values.put(Browser.BookmarkColumns.URL, mUrl);
		values.put(Browser.BookmarkColumns.TITLE, mNameEdit.getText().toString());
		// Every row whose title equals mLabel gets the same URL and new title, so two bookmarks
		// sharing a title are both rewritten; when nothing matches, nothing changes. Binding
		// mLabel as an argument keeps the label text out of the SQL.
		mContext.getContentResolver().update(Browser.BOOKMARKS_URI, values, 
				Browser.BookmarkColumns.TITLE + " = ?", new String[] { mLabel });
	}
	
	/**
	 * The fields are package-private and typed only as Object beyond the title, so readers must
	 * cast icon and value.
	 */
	private static class ListItem {
		String	title;
		Object	icon;
		Object	value;
		//後始末 自由にオーバーライド
		public void clean(){};
	}

	/** 画面計算コード */
	private Point calcPopupLocation(int anchorPosX, int anchorPosY, int kiten) {
		// Starts from the anchor and shifts left or up only as far as needed to keep the content's
		// right and bottom edges on screen; an anchor left of or above the screen is returned as
		// is. Example: on a screen 1080 px wide with content 600 px wide and anchor x 700, 700 +
		// 600 = 1300 > 1080, so x becomes 480.
		Resources res = mContext.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();

		//アンカーの位置とサイズ
		final int anchorPos[] = { anchorPosX, anchorPosY };
		final int margine[]	= {
				(int) (20 * metrics.density), //横基準の基準点からの上下のずらし方特に意味なし
				(int) (30 * metrics.density) //縦基準の基準点からの左右のずらし方
		};

		// These are laid-out sizes and read zero before layout, in which case no shift happens;
		// they are read from onWindowFocusChanged, after the window has been laid out.
		final int thisW = mContent.getWidth();
		final int thisH = mContent.getHeight();

		//算出
		Point winPos = new Point(anchorPos[0],anchorPos[1]);
		if ( winPos.x + thisW > metrics.widthPixels){
			winPos.x = metrics.widthPixels-thisW;
		}
		if ( winPos.y + thisH > metrics.heightPixels){
			winPos.y = metrics.heightPixels-thisH;
		}

		return winPos;
	}

	/**
	 * Dialog subclass that sends outside taps and back presses to the outer dismiss and re-places
	 * the window when focus changes; the remaining overrides just forward to Dialog.
	 */
	class MyDialog extends Dialog {

		public MyDialog(Context context, int theme) {
			super(context, theme);
		}

    	 //ウィンドウフォーカスの変化
		@Override public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
			// Runs on both gaining and losing focus and re-clamps from the anchor stored by show;
			// before show, that anchor is (0, 0).
			Point pt = calcPopupLocation(mKitenPt.x, mKitenPt.y, mKiten);
			setWindowPos(pt.x, pt.y);
		}

	  	 //画面外のタップを無視しない	
		@Override
	    public boolean onTouchEvent(MotionEvent event) {
		     // ACTION_OUTSIDE arrives because of WATCH_OUTSIDE_TOUCH; returning true consumes the
		     // event after closing.
		     if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE)
			{
				 UpdateBookmarkDialog.this.dismiss();
				 return true;
			}
			return super.onTouchEvent(event);
		}

		@Override
		public void onBackPressed() {
			UpdateBookmarkDialog.this.dismiss();
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			return super.dispatchTouchEvent(ev);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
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
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
		}

		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {
			return super.onMenuItemSelected(featureId, item);
		}

	}	

	/** 表示UIの位置を指定　*/
	public void setWindowPos(int posX, int posY) {
		// Works before or after show, since the shared params are re-applied on every call.
		mWindowParams.x	= posX;
		mWindowParams.y	= posY;
		updateWindow();
	}

	public int getWindowX(){
		return mWindowParams.x;
	}

	public int getWindowY() {
		return mWindowParams.y;
	}

	/** コンテントサイズの指定 */
	public void setContentSize(int width, int height) {
		// The cast requires base_layout's parent to be a FrameLayout; any other parent throws
		// ClassCastException.
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mContent.getLayoutParams();
		param.width		= width;
		param.height	= height;
		mContent.setLayoutParams(param);
	}

	/** コンテントサイズの指定(横幅) */
	public void setContentWidth(int width) {
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mContent.getLayoutParams();
		param.width		= width;
		mContent.setLayoutParams(param);
	}

	/** コンテントサイズの指定(縦幅) */
	public void setContentHeight(int height) {
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mContent.getLayoutParams();
		param.height	= height;
		mContent.setLayoutParams(param);
	}

	public int getContentWidth() {
		// Returns the requested layout width, which can be the negative MATCH_PARENT or
		// WRAP_CONTENT constant rather than a measured pixel size.
		int ret = mContent.getLayoutParams().width;
		return ret;
	}

	public int getContentHeight(){
		int ret = mContent.getLayoutParams().height;
		return  ret;
	}

	/** ウィンドウの表示 */ 
	public void show(Point wPt, int kiten) {
		// The anchor is saved for the focus-change re-clamp, and the window is positioned before
		// show so it first appears at that point.
		mKiten = kiten;
		mKitenPt.set(wPt.x, wPt.y);

		// 座標のセット
		setWindowPos(wPt.x, wPt.y);

		//表示に変更
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
	
	public boolean isShowing() {
		return mDialog.isShowing();
	}

	/** 画面中央 */
	public void showAuto(View root) {

		//リソースから画面の縦横の情報を取得する
		// Centers a 300 x 270 dp box. At 1080 x 1920 px and density 3: x = (1080-900)/2 = 90, y =
		// (1920-810)/2 = 555. On a screen narrower than 300 dp, x goes negative.
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

		int wX; //ウィンドウのX座標
		int wY; //ウィンドウのY座標

		// ウィンドウの座標
		Point cWin = new Point();

		//画面中央を求める
		wX = (int) ((metrics.widthPixels - (300 * metrics.density)) / 2 );
		// The int cast truncates toward zero after halving, so an odd leftover loses its half
		// pixel.
		wY = (int) ((metrics.heightPixels - (270 * metrics.density)) / 2);
		cWin.set(wX, wY);
		int kiten = KITEN_LT;

		//表示の開始
		show(cWin, kiten);
	}
	
	/** ウィンドウパラメータを更新する　*/
	public void updateWindow() {
		// Needed after any change to mWindowParams; without it, the window keeps its old position
		// and size.
		mDialog.getWindow().setAttributes(mWindowParams);
	}

	/** リスナーのインターフェース */
	public interface OnClientListener {
		/** クリックイベントを受け取る */
		public void onClick(View view, int index, Object data);

		/** 閉じる通知を受け取る */
		public void onDismiss();
	}
}
