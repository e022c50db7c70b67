/*
 * Shows a floating, non-dimming dialog that lists every launchable app and lets the user pick one
 * to add as a shortcut. The constructor runs init, which sets up the window, fills mListData
 * through getApp and hooks up the list. A tap passes the chosen entry to addApp, which stores the
 * app in the database, appends a GridData to the caller's adapter and closes the dialog. show
 * records an anchor point. Each time the window's focus changes, MyDialog clamps the window back
 * inside the screen. A back press or a touch outside the window dismisses the dialog.
 */
package info.valvito.webbrowser.menu;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import android.widget.ListView;

import info.valvito.webbrowser.AppUtil;
import info.valvito.webbrowser.DatabaseHelper;
import info.valvito.webbrowser.Define;
import info.valvito.webbrowser.R;
import info.valvito.webbrowser.browser.GridData;
import info.valvito.webbrowser.browser.HPPartsAdapter;

import java.util.ArrayList;

public class AppDialog {
	private final boolean DEBUG = false;

	public static final int KITEN_LT = 0;
	public static final int KITEN_RT = 1;
	public static final int KITEN_LB = 2;
	public static final int KITEN_RB = 3;

	private MyDialog mDialog;
	private Context mContext;
	private LayoutInflater mInflater;
	private WindowManager.LayoutParams mWindowParams;
	private View mRootView;
	private ListView mListView;
	private View mContent;
	// 基準点
	private Point mKitenPt = new Point();
	private int mKiten;
	private CustomData mData;
	/**
	 * Kept in the same order as mInfoList, so each entry's id is also its index in mInfoList.
	 */
	private ArrayList<CustomData> mListData = new ArrayList<CustomData>();
	ArrayList<ResolveInfo> mInfoList;
	DatabaseHelper mHelper;
	HPPartsAdapter mAdapter;

	public AppDialog(Context context, HPPartsAdapter mAdapter) {
		super();
		mContext = context;

		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHelper = new DatabaseHelper(mContext);
		this.mAdapter = mAdapter;
		init();
	}

	/**
	 * Moves the point left or up just enough to keep the whole content view on screen. For
	 * example, a screen 1080 wide, a content width of 600 and posx 700 give x = 480. The size
	 * comes from the measured view, which is 0 before layout, and then the point is left as it is.
	 */
	private Point calcPopupLocation(int posx, int posy, int kiten) {
		Point pt = new Point();

		Resources r = mContext.getResources();
		DisplayMetrics met = r.getDisplayMetrics();
		// １つメニューの大きさ
		int menuw, menuh;
		menuw = (int) (20.0f * met.density);
		menuh = (int) (30.0f * met.density);

		// 横幅、高さ
		int w = mContent.getWidth();
		int h = mContent.getHeight();

		pt.set(posx, posy);

		if (pt.x + w > met.widthPixels) {
			pt.x = met.widthPixels - w;
		}
		if (pt.y + h > met.heightPixels) {
			pt.y = met.heightPixels - h;
		}
		return pt;
	}

	private void init() {
		mDialog = new MyDialog(mContext, R.style.Theme_CustomProgressDialog);

		Window window = mDialog.getWindow();
		// FLAG_WATCH_OUTSIDE_TOUCH lets onTouchEvent receive ACTION_OUTSIDE. FLAG_NOT_TOUCH_MODAL
		// lets touches outside the dialog reach the windows behind it.
		window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN // 画面外でもＯＫ
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// The same params object is kept so that setWindowPos can edit it and apply it again
		// later.
		mWindowParams = window.getAttributes();

		// レイアウトサイズ変数
		mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = 200;
		// 画面の左上が0,0
		mWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
		mWindowParams.x = 0;
		mWindowParams.y = 0;
		// 透過を有効にして
		mWindowParams.format = PixelFormat.TRANSLUCENT;
		// 他アクティビティの上に表示です。
		if (!(mContext instanceof Activity)) {
			// Only a dialog shown from the service (the floating window) needs a system window type;
			// the full-screen browser's is a window of its activity and needs no overlay permission.
			mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		// ダイアログの透過
		mWindowParams.dimAmount = 0f;

		window.setAttributes(mWindowParams);

		mRootView = mInflater.inflate(R.layout.app_list_dialog, null);
		mDialog.setContentView(mRootView);
		// 1階層下のbase_layoutを取得
		mContent = mRootView.findViewById(R.id.base_layout);
		mListView = (ListView) mRootView.findViewById(R.id.listview);
		// Fills mListData before the adapter wraps it, so the list shows every app when it first
		// appears.
		getApp();
		CustomAdapter customAdapater = new CustomAdapter(mContext, 0,
				mListData);

		mListView.setAdapter(customAdapater);
		mListView.setScrollingCacheEnabled(false);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes mListData directly, because the adapter was built on that
				// same list.
				CustomData data = mListData.get(position);
				addApp(data);
				AppDialog.this.dismiss();
			}
		});
		// Applies the themed title images and the gradient title background to the inflated
		// layout.
		BaseDialogLayout dia = new BaseDialogLayout(mContext);
		dia.setTitle(mRootView);

	}

	/**
	 * Queries all MAIN/LAUNCHER activities and builds one entry for each. The running counter
	 * becomes the entry's id, matching its index in mInfoList. If an icon cannot be found, the
	 * entry keeps a null icon.
	 */
	private void getApp() {
		PackageManager manager = mContext.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		mInfoList = (ArrayList<ResolveInfo>) manager.queryIntentActivities(
				mainIntent, 0);

		int num = 0;
		for (ResolveInfo info : mInfoList) {
			CharSequence label = info.activityInfo.loadLabel(manager);
			Drawable icon = null;
			try {
				icon = manager.getApplicationIcon(info.activityInfo.packageName);
			} catch (PackageManager.NameNotFoundException e) {
				// アイコンなし
			}
			CustomData data = new CustomData(num, label.toString(), icon, null);
			data.setType(Define.TYPE_APP);
			mListData.add(data);
			num++;
		}
	}

	/**
	 * Inserts the label, package and activity name into apptable, then builds the grid entry. The
	 * database is opened and closed on every call. A null icon leaves the GridData bitmap null.
	 */
	public void addApp(CustomData data) {
		// The id was assigned in getApp as the index into mInfoList.
		ResolveInfo res = mInfoList.get(data.getId());
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("label", data.getLabel());
		values.put("package", res.activityInfo.packageName);
		values.put("name", res.activityInfo.name);
		db.insert("apptable", null, values);
		db.close();
		Bitmap bm = null;
		if(data.getDraw() instanceof BitmapDrawable){
			bm = ((BitmapDrawable) data.getDraw()).getBitmap();}
		else if(data.getDraw()!=null){
			// An adaptive or vector icon is no BitmapDrawable: it is drawn into a bitmap of its size.
			bm = AppUtil.drawToBitmap(data.getDraw());}
		

		GridData grid = new GridData(bm, data.getLabel(),
				res.activityInfo.packageName, res.activityInfo.name);
		mAdapter.add(grid);
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	/**
	 * Returns the layout-param value, which can be a WRAP_CONTENT or MATCH_PARENT constant rather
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

	public void setContentHeight(int height) {
		// The cast requires mContent's parent to be a FrameLayout; any other parent throws
		// ClassCastException.
		android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) mContent
				.getLayoutParams();
		params.height = height;
		mContent.setLayoutParams(params);
	}

	public void setContentSize(int width, int height) {
		android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) mContent
				.getLayoutParams();
		params.width = width;
		params.height = height;
		mContent.setLayoutParams(params);
	}

	public void setContentWidth(int width) {
		android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) mContent
				.getLayoutParams();
		params.width = width;
		mContent.setLayoutParams(params);
	}

	public void setWindowPos(int x, int y) {
		mWindowParams.x = x;
		mWindowParams.y = y;
		updateWindow();
	}

	/**
	 * The anchor and kiten are stored so that onWindowFocusChanged can re-clamp the position once
	 * the content has been measured.
	 */
	public void show(Point pt, int kiten) {
		mKiten = kiten;
		mKitenPt.set(pt.x, pt.y);
		setWindowPos(pt.x, pt.y);
		mDialog.show();
	}

	public void showAuto(View v) {
		Resources r = mContext.getResources();
		DisplayMetrics met = r.getDisplayMetrics();
		Point pt = new Point();
		// Centres a box of 300 by 270 dp. For example, at density 3 on a 1080 by 1920 screen: x =
		// (1080 − 900) / 2 = 90, y = (1920 − 810) / 2 = 555.
		int centerPosx = (int) ((met.widthPixels - (300 * met.density)) / 2);
		int centerPosy = (int) ((met.heightPixels - (270 * met.density)) / 2);
		pt.set(centerPosx, centerPosy);
		show(pt, KITEN_LT);
	}

	public void updateWindow() {
		mDialog.getWindow().setAttributes(mWindowParams);
	}

	class MyDialog extends Dialog {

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

		@Override
		public void onBackPressed() {
			// Dismisses through the outer class rather than the default Dialog handling.
			AppDialog.this.dismiss();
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

		@TargetApi(Build.VERSION_CODES.FROYO)
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// This event arrives only because of FLAG_WATCH_OUTSIDE_TOUCH. Returning true consumes
			// it after dismissing.
			if (ev.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
				AppDialog.this.dismiss();
				return true;
			}
			return super.onTouchEvent(ev);
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
			// Runs on both gaining and losing focus. By then the content is laid out, so
			// calcPopupLocation sees its real size.
			Point pt = calcPopupLocation(mKitenPt.x, mKitenPt.y, mKiten);
			setWindowPos(pt.x, pt.y);
		}

	}

	public interface OnClientListener {
		public void onClick(View view, int id, Object obj);

		public void onDismiss();
	}
}
