/*
 * Pops up a floating, undimmed list of year names read from a string-array resource, placed near a
 * point on screen. Picking a row writes that name into the opener button's text, notifies the
 * optional listener and closes the list. When it is built, the list scrolls to the row that
 * matches the button's current text, or to the middle row if the text is empty. Placement works
 * through a stored anchor that MyDialog clamps to the screen whenever focus changes. A back press
 * or a touch outside closes it.
 */
package info.valvito.webbrowser.menu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import info.valvito.webbrowser.R;

import java.util.ArrayList;

public class YearListDialog {
	public interface OnClientListener {
		abstract public void onClick(View aView, int aButtonNo, Object aTag);

		abstract public void onDismiss();
	}

	/**
	 * Dialog that routes its back key and outside touches to the outer dismiss, and re-clamps the
	 * window position on each focus change.
	 */
	class MyDialog extends Dialog {
		public MyDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			return super.dispatchKeyEvent(event);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			return super.dispatchTouchEvent(event);
		}

		@Override
		public void onBackPressed() {
			YearListDialog.this.dismiss();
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

		/**
		 * Consumes ACTION_OUTSIDE, which init enables with FLAG_WATCH_OUTSIDE_TOUCH, to close the
		 * list; other actions keep the default handling.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean result = false;
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_OUTSIDE:
				YearListDialog.this.dismiss();
				result = true;
				break;
			default:
				result = super.onTouchEvent(event);
				break;
			}

			return result;
		}

		/**
		 * By the time focus changes the content has been measured, so the clamp below uses its
		 * real size.
		 */
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
			Point pt = calcPopupLocation(mKitenPt.x, mKitenPt.y, mKiten);
			setWindowPos(pt.x, pt.y);
		}
	}

	public static final int KITEN_LB = 2;
	public static final int KITEN_LT = 0;
	public static final int KITEN_RB = 3;
	public static final int KITEN_RT = 1;
	/**
	 * Button whose text both seeds the initial selection and receives the chosen year label.
	 */
	private Button mOpenerButton;

	/** コンテントレイアウト */
	private View mContent;
	/** ダイアログ */
	private MyDialog mDialog;
	/** ウィンドウのレイアウトパラメータ */
	private WindowManager.LayoutParams mWindowParams;

	/**
	 * Anchor corner and point from the last show call, reused by onWindowFocusChanged.
	 */
	private int mKiten;

	/** 起点座標 */
	private Point mKitenPt = new Point();
	private Context mContext;
	private LayoutInflater mInflater;
	/** サービスか */
	private boolean mIsService;
	/** ルートView(ダイアログに設定したView) */
	private View mRootView;
	private ListView mListView;

	private CustomData mData;

	private ArrayList<CustomData> mListData = new ArrayList<CustomData>();
	private EditText mNameEdit;
	private EditText mUrlEdit;
	private Button mOkBtn;
	private Button mCancelBtn;

	/**
	 * May stay null; a selection then just updates the button and closes.
	 */
	private ItemSelectListener mListener;

	/**
	 * opener must be set before init, because setYears reads its text.
	 */
	public YearListDialog(Context context,Button opener){
		mContext = context;
		mOpenerButton = opener;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}

	public void setItemSelectListener(ItemSelectListener listener){
		mListener = listener;
	}

	/**
	 * ポップアップ位置の調整略
	 * 
	 * @param PopX
	 *            X座標（窓の起点座標）
	 * @param PopY
	 *            Y座標（窓の起点座標）
	 * @param kiten
	 *            起点位置（左上、右上...）
	 * @return 座標
	 */
	private Point calcPopupLocation(int PopX, int PopY, int kiten) {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

		int[] popupPt = { PopX, PopY };

		// DialogとContentの隙間
		int dy = (int) (20 * metrics.density);
		int dy2 = (int) (30 * metrics.density);
		int[] ptBias = { dy, dy2 };

		// Measured width and height; both are zero before the first layout pass, and then no
		// clamping takes place.
		int contentWidht = mContent.getWidth();
		int contentHeight = mContent.getHeight();

		// 位置の調整
		Point pt = new Point(popupPt[0], popupPt[1]);

		// Keeps the right and bottom edges on screen, e.g. height 1920, content 900, anchor y
		// 1200: 2100 > 1920, so y becomes 1020.
		if (pt.x + contentWidht > metrics.widthPixels) {
			pt.x = metrics.widthPixels - contentWidht;
		}
		if (pt.y + contentHeight > metrics.heightPixels) {
			pt.y = metrics.heightPixels - contentHeight;
		}

		return pt;
	}

	/**
	 * 初期化作業（ダイアログ作成）
	 */
	private void init() {
		mDialog = new MyDialog(mContext, R.style.Theme_CustomProgressDialog);
		Window wnd = mDialog.getWindow();

		wnd.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		wnd.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mWindowParams = wnd.getAttributes();
		mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = 200;

		// Left-top gravity makes x and y absolute screen offsets in pixels.
		mWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
		mWindowParams.x = 0;
		mWindowParams.y = 0;
		mWindowParams.format = PixelFormat.TRANSLUCENT;
		// This system window type is set for every context, and the platform only allows adding it
		// with the system-alert-window permission.
		mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		mWindowParams.dimAmount = 0;

		wnd.setAttributes(mWindowParams);

		// The layout must provide base_layout and listview; the ListView cast is unchecked.
		mRootView = mInflater.inflate(R.layout.year_list_dialog, null);
		mDialog.setContentView(mRootView);
		mContent = mRootView.findViewById(R.id.base_layout);
		mListView = (ListView)mRootView.findViewById(R.id.listview);
		// Must run after mListView is found, because setYears sets its adapter and selection.
		setYears();
		mListView.setScrollingCacheEnabled(false);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// Positions match mListData order because the adapter was built from that list.
				CustomData vData = mListData.get(position);
				mOpenerButton.setText(vData.getLabel());
				if(mListener != null){
					mListener.onSelect();
				}
				dismiss();
			}
		});
	}
	public void setYears(){
		String[] vYears = mContext.getResources().getStringArray(R.array.user_account_year_names);
		for(int i=0;i<vYears.length;i++){
			// Ids start at 1, so the row at position i has id i + 1 and label vYears[i].
			mListData.add(new CustomData(i+1,vYears[i],null));
		}
		CustomAdapterYearList customAdapater = new CustomAdapterYearList(mContext,
				0, mListData);
		mListView.setAdapter(customAdapater);
		// Preselection compares the button text with each year name, ignoring case; -999 marks no
		// match, and then the list keeps its first row at the top.
		String vStr = mOpenerButton.getText().toString();
		if(!vStr.equals("")){
			int vSelection = -999;
			for(int i=0;i<vYears.length;i++){
				if(vYears[i].equalsIgnoreCase(vStr)){
					vSelection = i;
					break;
				}
			}
			if(vSelection != -999){
				mListView.setSelection(vSelection);
			}
		}else{
			// Empty text scrolls to the middle row, e.g. 5 names gives position 2.
			mListView.setSelection(vYears.length/2);
		}
	} 
	/**
	 * ダイアログを消す
	 */
	public void dismiss() {
		mDialog.dismiss();
	}

	/**
	 * コンテントの高さ取得
	 * 
	 * @return コンテントの高さ（Viewの）
	 */
	public int getContentHeight() {
		// Layout parameter value, which can be a MATCH_PARENT or WRAP_CONTENT constant rather than
		// pixels.
		return mContent.getLayoutParams().height;
	}

	/**
	 * コンテントの幅取得
	 * 
	 * @return コンテントの幅（Viewの）
	 */
	public int getContentWidth() {
		return mContent.getLayoutParams().width;
	}

	/**
	 * ウィンドウ X座標取得
	 * 
	 * @return X座標
	 */
	public int getWindowX() {
		return mWindowParams.x;
	}

	/**
	 * ウィンドウ Y座標取得
	 * 
	 * @return Y座標
	 */
	public int getWindowY() {
		return mWindowParams.y;
	}

	/**
	 * ダイアログ表示中か
	 * 
	 * @return trueの場合、表示中
	 */
	public boolean isShowing() {
		return mDialog.isShowing();
	}

	/**
	 * コンテントの高さ設定
	 * 
	 * @param v
	 *            高さ
	 */
	public void setContentHeight(int v) {
		// Requires base_layout's layout parameters to be FrameLayout ones, or the cast throws
		// ClassCastException.
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mContent
				.getLayoutParams();
		param.height = v;
		mContent.setLayoutParams(param);
	}

	/**
	 * コンテントのサイズ設定
	 * 
	 * @param width
	 *            幅
	 * @param height
	 *            高さ
	 */
	public void setContentSize(int width, int height) {
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mContent
				.getLayoutParams();
		param.width = width;
		param.height = height;
		mContent.setLayoutParams(param);
	}

	/**
	 * コンテントの幅設定
	 * 
	 * @param v
	 *            幅
	 */
	public void setContentWidth(int v) {
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mContent
				.getLayoutParams();
		param.width = v;
		mContent.setLayoutParams(param);
	}

	/**
	 * ウィンドウ位置設定
	 * 
	 * @param x
	 *            x座標
	 * @param y
	 *            y座標
	 */
	public void setWindowPos(int x, int y) {
		// Updates the shared parameters and applies them immediately.
		mWindowParams.x = x;
		mWindowParams.y = y;
		updateWindow();
	}

	/**
	 * ダイアログ表示
	 * 
	 * @param pt
	 *            位置（X,Y）
	 * @param kiten
	 *            起点位置（左上、右上...）
	 */
	public void show(Point pt, int kiten) {

		// The anchor is stored for later re-clamping and applied before show, so the list first
		// appears at that point.
		mKiten = kiten;
		mKitenPt.set(pt.x, pt.y);
		setWindowPos(pt.x, pt.y);
		mDialog.show();
	}

	/**
	 * 画面中央に表示
	 * 
	 */
	public void showAuto(View view) {

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		Point pt = new Point();
		// Centres a nominal 200 by 300 dp box, e.g. density 3 on 1080 by 1920: x = (1080 - 600) /
		// 2 = 240, y = (1920 - 900) / 2 = 510.
		int x = (int) ((metrics.widthPixels - 200* metrics.density) /2);
		int y = (int) ((metrics.heightPixels - 300 * metrics.density) /2);
		pt.set(x, y);
		show(pt, KITEN_LT);
	}

	/**
	 * ウィンドウを現在値で更新
	 */
	public void updateWindow() {

		// Applies every field of mWindowParams to the window in one call.
		mDialog.getWindow().setAttributes(mWindowParams);
	}
}
