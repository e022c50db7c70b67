/*
 * Builds a floating, undimmed pop-up that shows the app's install or update date and its version
 * name, with an OK button that closes it. The constructor inflates and fills everything once
 * through init, so a new instance is needed to refresh the text. show and showAuto store an anchor
 * point and move the window there. Each time the window's focus changes, MyDialog clamps that
 * anchor so the measured content stays on screen and moves the window again. A back press, the OK
 * button or a touch outside the window all end in dismiss.
 */
package info.valvito.webbrowser.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import info.valvito.webbrowser.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

public class VersionDialog {
	public interface OnClientListener {
		abstract public void onClick(View aView, int aButtonNo, Object aTag);

		abstract public void onDismiss();
	}

	/**
	 * Dialog that sends its back key and outside touches through the outer dismiss, and
	 * re-positions the window from the stored anchor whenever focus changes.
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
			VersionDialog.this.dismiss();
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
		 * ACTION_OUTSIDE only arrives because init sets FLAG_WATCH_OUTSIDE_TOUCH; the event is
		 * consumed and closes the pop-up, and every other action keeps the default handling.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean result = false;
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_OUTSIDE:
				VersionDialog.this.dismiss();
				result = true;
				break;
			default:
				result = super.onTouchEvent(event);
				break;
			}

			return result;
		}

		/**
		 * Runs once the window is laid out, when mContent has a real measured size, so the clamp
		 * in calcPopupLocation can use it; before that the size would read as zero and nothing
		 * would be clamped.
		 */
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
			Point pt = calcPopupLocation(mKitenPt.x, mKitenPt.y, mKiten);
			setWindowPos(pt.x, pt.y);
		}
	}

	private static class ListItem {
		Object icon;
		String title;

		Object value;

		public void clean() {
		}
	}

	/**
	 * Anchor corner codes 0 to 3 passed to show; showAuto always passes KITEN_LT.
	 */
	public static final int KITEN_LB = 2;
	public static final int KITEN_LT = 0;

	public static final int KITEN_RB = 3;
	public static final int KITEN_RT = 1;

	/** コンテントレイアウト */
	private View mContent;
	/** ダイアログ */
	private MyDialog mDialog;

	/** ウィンドウのレイアウトパラメータ */
	private WindowManager.LayoutParams mWindowParams;
	/**
	 * Anchor corner and point from the last show call, kept so onWindowFocusChanged can repeat the
	 * placement.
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
	private ArrayList<CustomData> mListData = new ArrayList<CustomData>();
	private TextView mVersionText;
	private EditText mNameEdit;
	private EditText mUrlEdit;
	private Button mOkBtn;
	private Button mCancelBtn;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public VersionDialog(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// init needs mInflater, so it must come after the inflater lookup.
		init();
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

		// Measured size of the content, not its layout parameters, so the result depends on the
		// last layout pass.
		int contentWidht = mContent.getWidth();
		int contentHeight = mContent.getHeight();

		// 位置の調整
		Point pt = new Point(popupPt[0], popupPt[1]);

		// Pushes the point back so the right and bottom edges stay inside the screen, e.g. width
		// 1080, content 400, anchor x 800: 800 + 400 = 1200 > 1080, so x becomes 680; a point that
		// already fits is returned unchanged.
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
	@SuppressLint("NewApi")
	private void init() {
		mDialog = new MyDialog(mContext, R.style.Theme_CustomProgressDialog);

		Window wnd = mDialog.getWindow();

		// FLAG_NOT_TOUCH_MODAL lets touches outside reach the windows behind, and
		// FLAG_WATCH_OUTSIDE_TOUCH still reports them to MyDialog as ACTION_OUTSIDE.
		wnd.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		// Together with dimAmount 0 below, this leaves whatever is behind the pop-up at full
		// brightness.
		wnd.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mWindowParams = wnd.getAttributes();
		mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// The window ends up 200 pixels wide; its height wraps its content.
		mWindowParams.width = 200;

		// With left-top gravity, x and y are pixel offsets from the screen's top-left corner,
		// which is the coordinate space used by setWindowPos and calcPopupLocation.
		mWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
		mWindowParams.x = 0;
		mWindowParams.y = 0;
		mWindowParams.format = PixelFormat.TRANSLUCENT;
		// TYPE_PHONE is a system window type, which the platform allows only with the
		// system-alert-window permission, so only a dialog shown from the service (the floating
		// window) takes it; the full-screen browser's is a window of its activity.
		if (!(mContext instanceof Activity)) {
			mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		mWindowParams.dimAmount = 0;

		wnd.setAttributes(mWindowParams);

		// The layout must contain base_layout, versionText and ok; the lookups below cast their
		// results without checks.
		mRootView = mInflater.inflate(R.layout.version_dialog, null);
		mDialog.setContentView(mRootView);
		mContent = mRootView.findViewById(R.id.base_layout);
		mVersionText = (TextView) mRootView.findViewById(R.id.versionText);
		mOkBtn = (Button) mRootView.findViewById(R.id.ok);
		mOkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		PackageManager pm = mContext.getPackageManager();
		String vName = "";
		String vTime = "";
		DateFormat df = android.text.format.DateFormat.getDateFormat(mContext);

		try {
			// If the package cannot be found, vName and vTime both stay empty and the label reads
			// only the spacing and "v".
			PackageInfo vPakageInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
			ApplicationInfo vAppInfo = pm.getApplicationInfo(mContext.getPackageName(), 0);
			String sourceDir = vAppInfo.sourceDir;
			String vCode = Integer.toString(vPakageInfo.versionCode);
			vName = vPakageInfo.versionName;
			// lastUpdateTime does not exist before Gingerbread, so older systems fall back to the
			// modification time of the installed APK file.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
				vTime = df.format(Long.valueOf(new File(sourceDir).lastModified()));
			} else {
				vTime = df.format(Long.valueOf(vPakageInfo.lastUpdateTime));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// E.g. a locale date followed by three spaces and "v1.2".
		mVersionText.setText(vTime + "   v" + vName);

		BaseDialogLayout vLayout = new BaseDialogLayout(mContext);
		vLayout.setTitle(mRootView);

	}

	/**
	 * ブックマークにデフォルト値を追加する
	 */
	public void addDefaultBookmark() {
		// Adds one row to the platform browser's bookmark provider, with the title and URL taken
		// from the two edit fields and the bookmark flag set.
		ContentValues values = new ContentValues();
		String b = "1"; // ブックマークとして登録するための指定
		values.put(android.provider.Browser.BookmarkColumns.BOOKMARK, b);
		values.put(android.provider.Browser.BookmarkColumns.URL, mUrlEdit.getText().toString());
		values.put(android.provider.Browser.BookmarkColumns.TITLE, mNameEdit.getText().toString());
		mContext.getContentResolver()
				.insert(android.provider.Browser.BOOKMARKS_URI, values);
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
		// Returns the layout parameter, which may be a MATCH_PARENT or WRAP_CONTENT constant
		// rather than a pixel size.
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
		// The cast requires base_layout to sit directly in a FrameLayout; any other parent throws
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
		// Writes to the shared mWindowParams and applies it at once, so the move takes effect even
		// while the pop-up is showing.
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
		// The anchor is stored and applied before the dialog is shown, so the first frame already
		// appears at the requested point.
		mKiten = kiten;
		mKitenPt.set(pt.x, pt.y);
		setWindowPos(pt.x, pt.y);
		mDialog.show();
	}

	/**
	 * 画面中央に表示
	 * 
	 */
	public void showAuto() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		Point pt = new Point();
		// Centres a nominal 300 by 250 dp box, not the measured content, e.g. density 2 on 1080 by
		// 1920: x = (1080 - 600) / 2 = 240, y = (1920 - 500) / 2 = 710; the focus-change clamp may
		// then adjust it.
		int x = (int) ((metrics.widthPixels - 300 * metrics.density) / 2);
		int y = (int) ((metrics.heightPixels - 250 * metrics.density) / 2);
		pt.set(x, y);
		show(pt, KITEN_LT);
	}

	/**
	 * ウィンドウを現在値で更新
	 */
	public void updateWindow() {
		// Pushes every field of mWindowParams to the window, so position changes made elsewhere
		// also take effect here.
		mDialog.getWindow().setAttributes(mWindowParams);
	}
}
