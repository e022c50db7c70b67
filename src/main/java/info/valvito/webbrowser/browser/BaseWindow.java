/*
 * Shared base for browser windows, holding the context, per-app settings, window id and screen
 * density that subclasses and their touch handlers read. Density is read once in either
 * constructor. Only the four-argument constructor sets the controller; the other leaves it null.
 */
package info.valvito.webbrowser.browser;

import android.content.Context;
import android.util.DisplayMetrics;

import info.valvito.webbrowser.Define;

public class BaseWindow {

	protected Context mContext;

	/**
	 * <p>アプリケーションごとのプロパティ</p>
	 */
	protected WebWindow.InitSettings mIniSettings;

	/**
	 * ＜ウィンドウID＞
	 */
	protected int mWID;

	protected float mDesnsity;

	/**
	 * Null when built with the three-argument constructor; DragMoveClass checks for null before
	 * using it.
	 */
	protected WebBrowserControl mControl;


	/**
	 * Construct class
	 */
	public BaseWindow(WebBrowserControl control, Context context, int wid, WebWindow.InitSettings iniSettings) {

		mControl = control;
		mContext = context;
	    mIniSettings = iniSettings;
	    mWID = wid;
	    // Cached once; a later display change does not update it.
	    mDesnsity = mContext.getResources().getDisplayMetrics().density;

	}

	/**
	 * Construct class
	 */
	public BaseWindow(Context context, int wid, WebWindow.InitSettings iniSettings) {

		mContext = context;
	    mIniSettings = iniSettings;
	    mWID = wid;
	    mDesnsity = mContext.getResources().getDisplayMetrics().density;

	}



	/**
	 * ステータスバーの高さを取得する
	 * @return
	 */
	protected int getStatusBarHeight(){
		int result = 0;
		DisplayMetrics dm = getmContext().getResources().getDisplayMetrics();

		// Only the default branch exists, so every dpi uses the medium-dpi constant scaled by
		// density; the +0.5f rounds. If that constant were 25, density 1.5 would give 37.5 + 0.5 =
		// 38.
		switch (dm.densityDpi) {

	    	default:
	    		result = (int) (Define.MEDIUM_DPI_STATUS_BAR_HEIGHT * mDesnsity + 0.5f);
		}

		return result;
	}



	/**
	 * @return the mContext
	 */
	protected Context getmContext() {
		return mContext;
	}



	/**
	 * @param mContext the mContext to set
	 */
	protected void setmContext(Context mContext) {
		this.mContext = mContext;
	}



	/**
	 * @return the mWID
	 */
	public int getWID() {
		return mWID;
	}



	/**
	 * @return the mDesnsity
	 */
	float getmDesnsity() {
		// Package-private so the drag handlers can turn dp thresholds into pixels.
		return mDesnsity;
	}
}
