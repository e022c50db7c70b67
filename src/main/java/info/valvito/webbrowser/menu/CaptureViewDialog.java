/*
 * Shows a captured bitmap in a small floating dialog whose Save, Share and Cancel buttons write it
 * to a PNG file, send it to another app, or close it. The constructor builds the window and views
 * once through init. showAuto then sets the bitmap, works out a centred point for a 300 by 350 dp
 * box and calls show, which stores that point as the anchor and shows the dialog. When the
 * window's focus changes, MyDialog clamps the anchor so the content fits on screen and moves the
 * window there. Both buttons that write go through saveImage and save, and every close path in
 * this class ends in dismiss, which also clears the image view.
 */
package info.valvito.webbrowser.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.provider.MediaStore.Images;
import android.support.v4.content.FileProvider;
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
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import info.valvito.webbrowser.AppUtil;
import info.valvito.webbrowser.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CaptureViewDialog
{
	/**
	 * Anchor kinds passed to show and kept in mKiten; showAuto passes KITEN_LT.
	 */
	public static final int	KITEN_LT	= 0;							// 左上
	public static final int	KITEN_RT	= 1;							// 右上
	public static final int	KITEN_LB	= 2;							// 左下
	public static final int	KITEN_RB	= 3;							// 右下

	private LayoutInflater	mInflater;									// レイアウト生成

	private Context			mContext;									// コンテキスト

	private Button			mSaveBtn;									// 保存ボタン
	private Button			mShareBtn;									// 共有ボタン
	private Button			mCancelBtn;									// キャンセルボタン

	private View			mRootView;									// 画面のルートView
	private View			mContent;									// メインコンテンツ

	/**
	 * Shared by setWindowPos, updateWindow and the position getters; a change reaches the window
	 * only when updateWindow applies it.
	 */
	private LayoutParams	mWindowParams;								// ダイアログ状のビューをWindowManagerへ設定する際に必要なフラグ類を設定するためのもの
	/**
	 * Set by showAuto and read by the save and share buttons; dismiss clears only the image view,
	 * so this reference stays set afterwards.
	 */
	Bitmap  mBitmap = null;

	/**
	 * Anchor from the last show call; the focus callback clamps from this point, not from the
	 * current window position.
	 */
	private Point			mKitenPt	= new Point();					// 起点となる座標
	private int				mKiten;										// 起点の種類

	private MyDialog		mDialog;									// メインダイアログ

	private boolean			mIsService;									// アプリ、サービスからの表示フラグ

	/** リストデータ **/
	private ListView		mListView;
	private ArrayList<CustomData>	mListData	= new ArrayList<CustomData>();

	/**
	 * 表示位置を画面内に収まるよう計算する
	 */
	private Point calcPopupLocation(int x, int y, int kiten)
	{

		Point pt = null;
		int bw, bh;

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		int[] dsize = new int[] { metrics.widthPixels, metrics.heightPixels };

		int[] arrowsize = new int[] { (int) (20 * metrics.density),
				(int) (30 * metrics.density) };

		// These are the content's laid-out sizes, so they are 0 until layout has run; the focus
		// callback calls this once the window is shown.
		bw = mContent.getWidth();
		bh = mContent.getHeight();

		// Only the right and bottom edges are corrected. Example: on a 1080 px wide screen with
		// 840 px of content, an anchor x of 400 becomes 240 so the right edge meets the screen
		// edge. An x that already fits is kept, and content wider than the screen gives a negative
		// x.
		pt = new Point(x, y);
		// 画面外にはみ出さないよう補正
		if ((pt.x + bw) > dsize[0])
		{
			pt.x = dsize[0] - bw;
		}
		if ((pt.y + bh) > dsize[1])
		{
			pt.y = dsize[1] - bh;
		}
		return pt;
	}

	/**
	 * コンストラクタ
	 *
	 * @param context
	 *            アプリ、もしくはサービスのコンテキスト
	 */
	public CaptureViewDialog(Context context)
	{
		// The context may be an activity or another kind, such as a service; init picks the window
		// type from it.
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 表示、非表示などの動作の設定
		init();
	}

	/**
	 * ダイアログの共通処理
	 */
	private void init()
	{

		// The dialog, its window settings and its views are created once here and reused by every
		// later show.
		mDialog = new MyDialog(mContext, R.style.Theme_CustomProgressDialog);

		// ウィンドウ
		// 枠外タッチ制御
		Window win = mDialog.getWindow();
		// NOT_TOUCH_MODAL lets touches outside reach the windows behind. WATCH_OUTSIDE_TOUCH
		// delivers the ACTION_OUTSIDE event that MyDialog.onTouchEvent closes on. LAYOUT_IN_SCREEN
		// and NO_LIMITS let x and y place the window anywhere on the display.
		win.addFlags(
				LayoutParams.FLAG_NOT_TOUCH_MODAL
						| LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// 背景を暗くしない
		win.clearFlags(LayoutParams.FLAG_DIM_BEHIND);

		mWindowParams = win.getAttributes();
		mWindowParams.height = LayoutParams.WRAP_CONTENT; // 高さ
		mWindowParams.width = LayoutParams.WRAP_CONTENT; // 幅
		// The final width is a fixed 200 px, while the height stays WRAP_CONTENT.
		mWindowParams.width = 200; // 幅
		// With TOP|LEFT gravity, x and y are pixel offsets from the top-left corner, which is what
		// setWindowPos and calcPopupLocation work in.
		mWindowParams.gravity = Gravity.TOP | Gravity.LEFT; // 重力
		mWindowParams.x = 0;
		mWindowParams.y = 0;

		mWindowParams.format = PixelFormat.TRANSLUCENT;
		// A system overlay type, so the dialog can be shown from a service context; it needs the
		// overlay permission. From an activity the dialog is a window of that activity.
		if (!(mContext instanceof Activity)) {
			mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}

		mWindowParams.dimAmount = 0;

		win.setAttributes(mWindowParams);

		mRootView = mInflater.inflate(R.layout.capture_dialog, null);
		mDialog.setContentView(mRootView);

		// mContent is the box whose size calcPopupLocation clamps and whose size the content
		// getters and setters read and change; the setters cast its layout params to FrameLayout
		// ones.
		mContent = mRootView.findViewById(R.id.base_layout);
		mSaveBtn = (Button) mRootView.findViewById(R.id.save);
		mSaveBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The dialog closes whether or not saving worked, then a short toast reports the
				// result; saveImage returns null when the file could not be written.
				File file	= saveImage(mBitmap);

				dismiss();
				if(file == null)	Toast.makeText(mContext, mContext.getString(R.string.save_ng), Toast.LENGTH_SHORT).show();
				else				Toast.makeText(mContext, mContext.getString(R.string.save_ok), Toast.LENGTH_SHORT).show();

			}
		});

		mShareBtn = (Button) mRootView.findViewById(R.id.share);
		mShareBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// shareImage writes a new PNG each time, so sharing also leaves a saved file and a
				// media entry; this toast appears only when that save failed.
				if(!shareImage())
				{
					Toast.makeText(mContext, mContext.getString(R.string.share_ng), Toast.LENGTH_SHORT).show();
				}

				dismiss();

			}
		});

		mCancelBtn = (Button) mRootView.findViewById(R.id.cancel);
		mCancelBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});


		BaseDialogLayout base = new BaseDialogLayout(mContext);
		base.setTitle(mRootView);
	}

	/**
	 * 画像の保存
	 */
	private File saveImage(Bitmap bitmap)
	{
		// Compresses losslessly to PNG in memory (PNG ignores the quality value), then hands the
		// bytes to save; the stream is closed only after save has finished.
		ByteArrayOutputStream	out		= new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

		File file	= save(out.toByteArray());

		try
		{
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return file;
	}

	public File save(byte[] data)
	{
		// Files go to the app's external files directory under capture, named by
		// AppUtil.getCurrentDate plus .png; two saves that get the same date string use the same
		// file name.
		File fi			= mContext.getExternalFilesDir("capture");
		FileOutputStream fos	= null;

		String datestr	= AppUtil.getCurrentDate();
		// Read once so that DATE_ADDED and DATE_TAKEN describe the same moment.
		long date		= System.currentTimeMillis();

		File file;
		try
		{
			file = new File(fi.getPath(),datestr+".png");

			fos	= new FileOutputStream(file);

			fos.write(data);
			fos.flush();
			fos.close();
		}
		catch (IOException ex)
		{
			// On a write failure the stream is closed if it was opened and null is returned, so no
			// media entry is added.
			if (fos != null)
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					ex.printStackTrace();
				}
			return null;
		}

		// Registers the written file with the media store so it is listed among the device's
		// images; the insert result is not checked, so the file is returned either way.
		ContentValues values = new ContentValues();
		values.put(Images.Media.MIME_TYPE, "image/png");
		values.put(Images.Media.DATA, file.getAbsolutePath());
		values.put(Images.Media.SIZE, file.length());
		values.put(Images.Media.DATE_ADDED, date / 1000); // seconds, DATE_TAKEN milliseconds
		values.put(Images.Media.DATE_TAKEN, date);
		ContentResolver cr = mContext.getContentResolver();
		cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);

		return file;
	}


	private boolean shareImage()
	{
		// A false result means only that this save returned null.
		File file = saveImage(mBitmap);
		if(file == null)
		{
			return false;
		}

		Intent intent	= new Intent(Intent.ACTION_SEND);

		intent.setType("image/png");
		// A content:// uri from the manifest's FileProvider, read-granted to the receiver; a
		// file:// uri throws when the activity starts on Android 7 and later.
		intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, "info.valvito.webbrowser.fileprovider", file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// NEW_TASK lets startActivity work when mContext is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		mContext.startActivity(intent);

		return true;
	}

	/**
	 * 閉じる
	 */
	public void dismiss()
	{
		// The image view drops its bitmap before the dialog closes; mBitmap itself keeps its
		// value.
		ImageView iv = (ImageView)mRootView.findViewById(R.id.capture_image);
		iv.setImageBitmap(null);

		mDialog.dismiss();
	}

	/**
	 * コンテントの高さを返す
	 *
	 * @return 高さ
	 */
	public int getContentHeight()
	{
		// Returns the layout parameter, not the measured size, so it can be WRAP_CONTENT or
		// MATCH_PARENT as a negative constant.
		return mContent.getLayoutParams().height;
	}

	/**
	 * コンテントの幅を返す
	 *
	 * @return 幅
	 */
	public int getContentWidth()
	{
		// As with the height getter, this is the layout-params width, not a measured size.
		return mContent.getLayoutParams().width;
	}

	/** 画面横位置を返す */
	public int getWindowX()
	{
		// The last x given to setWindowPos, which after a focus change is the clamped value.
		return mWindowParams.x;
	}

	/** 画面縦位置を返す */
	public int getWindowY()
	{
		return mWindowParams.y;
	}

	/** ダイアログ表示中か */
	public boolean isShowing()
	{
		return mDialog.isShowing();
	}

	/**
	 * コンテントの高さを設定する
	 */
	public void setContentHeight(int contentHeight)
	{
		// レイアウトパラメータ取得
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContent.getLayoutParams();
		// 高さのみ変更
		params.height = contentHeight;
		// レイアウトパラメータを設定
		mContent.setLayoutParams(params);
	}

	/**
	 * コンテントの高さ幅を設定する
	 */
	public void setContentSize(int w, int h)
	{
		// レイアウトパラメータ取得
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContent.getLayoutParams();
		// 幅と高さ更新
		params.width = w;
		// Both values are applied in a single setLayoutParams call.
		params.height = h;
		// レイアウトパラメータを設定
		mContent.setLayoutParams(params);
	}

	/**
	 * コンテントの幅を設定する
	 */
	public void setContentWidth(int contentWidth)
	{
		// レイアウトパラメータ取得
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContent.getLayoutParams();
		// 幅のみ変更
		params.width = contentWidth;
		// レイアウトパラメータを設定
		mContent.setLayoutParams(params);
	}

	/**
	 * ウィンドウの位置を指定する。
	 *
	 * @param x
	 *            X座標
	 * @param y
	 *            Y座標
	 */
	public void setWindowPos(int x, int y)
	{

		// Updates the shared params and applies them at once, so this also moves a dialog that is
		// already showing.
		mWindowParams.x = x;
		mWindowParams.y = y;
		updateWindow();

	}

	/**
	 * ダイアログ表示
	 *
	 * @param point
	 *            起点となる座標
	 * @param kiten
	 *            起点の種類
	 */
	public void show(Point point, int kiten)
	{
		// The anchor is stored before showing because the focus callback that follows reads
		// mKitenPt and mKiten to place the window.
		mKiten = kiten;

		mKitenPt.set(point.x, point.y);
		// Places the window at the raw anchor first; clamping happens once the window has focus
		// and its content has a size.
		setWindowPos(point.x, point.y);

		mDialog.show(); // onWindowFocusChanged() 参照

	}



	public void showAuto(Bitmap bmp)
	{
		mBitmap = bmp;
		ImageView iv = (ImageView)mRootView.findViewById(R.id.capture_image);
		iv.setImageBitmap(bmp);

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		Point point	= new Point();

		// Centres a 300 by 350 dp box: on a 1080 by 1920 px screen at density 3, x = (1080 - 900)
		// / 2 = 90 and y = (1920 - 1050) / 2 = 435.
		int x	= (int)((metrics.widthPixels-(300*metrics.density))/2);
		int y	= (int)((metrics.heightPixels-(350*metrics.density))/2);

		point.set(x, y);

		show( point, KITEN_LT );

	}

	/**
	 * ポップアップダイアログ更新したい時にに呼ぶ
	 */
	public void updateWindow()
	{

		Window win = mDialog.getWindow();
		// Applies the shared params, including any new x and y, to the live window.
		win.setAttributes(mWindowParams);

	}

	/** public インターフェース */

	public interface OnClientListener
	{
		void onDismiss();

		void onClick(View v, int kiten, Object object);
	}



	/**
	 * Dialgog本体マイクラス
	 */
	class MyDialog extends Dialog
	{
		/**
		 * Dialog subclass that sends back presses and outside touches to
		 * CaptureViewDialog.dismiss, so the image view is cleared, and moves the window on focus
		 * changes; its other overrides only pass through to Dialog.
		 */
		public MyDialog(Context context, int theme)
		{
			super(context, theme);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event)
		{
			return super.dispatchKeyEvent(event);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event)
		{
			return super.dispatchTouchEvent(event);
		}

		@Override
		public void onBackPressed()
		{
			CaptureViewDialog.this.dismiss();
		}

		@Override
		public boolean onContextItemSelected(MenuItem item)
		{
			return super.onContextItemSelected(item);
		}

		@Override
		public void onContextMenuClosed(Menu menu)
		{
			super.onContextMenuClosed(menu);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo)
		{
			super.onCreateContextMenu(menu, v, menuInfo);
		}

		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item)
		{
			return super.onMenuItemSelected(featureId, item);
		}

		// 枠外タッチで閉じる
		@Override
		public boolean onTouchEvent(MotionEvent me)
		{
			// This event arrives only because init set WATCH_OUTSIDE_TOUCH; it is consumed after
			// closing.
			if (me.getActionMasked() == MotionEvent.ACTION_OUTSIDE)
			{
				CaptureViewDialog.this.dismiss();
				return true;
			}
			return super.onTouchEvent(me);
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus)
		{
			super.onWindowFocusChanged(hasFocus);
			// フォーカスが当たったら位置を合わす
			Point pt = calcPopupLocation(mKitenPt.x, mKitenPt.y, mKiten);
			// This runs on both focus gain and loss, so each change moves the window back to the
			// clamped anchor, even after a setWindowPos call.
			setWindowPos(pt.x, pt.y);
			return;
		}
	}

}
