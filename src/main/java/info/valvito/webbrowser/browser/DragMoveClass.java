/*
 * Touch listener that drags a WebWindow and restores it from its corner state. On press, a set
 * "right_corner_flg" restores the saved position and size from preferences, clears the flag and
 * hides the icon area; otherwise the press arms a drag. A move beyond 10 dp turns the armed press
 * into a drag that follows the finger. A release without a drag counts as a tap and focuses the
 * window or brings it forward.
 */
package info.valvito.webbrowser.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import info.valvito.webbrowser.AppUtil;
import info.valvito.webbrowser.R;

public class DragMoveClass implements View.OnTouchListener {
    // 移動開始時
    PointF downPt = new PointF(); // タップ位置
    Point downViewPos = new Point(); // ViewがあったWindowの座標
    boolean isDown = false; // ドラッグ済みのフラグ
    /**
     * Set by a normal press and cleared once movement passes the threshold or the finger lifts;
     * the restore branch leaves it false, so moves after a restore are consumed without dragging.
     */
    boolean isDownReady = false;
    private WebWindow mWebWindow;
    private Context mContext;

    DragMoveClass(Context context, WebWindow webwindow) {
	super();
	mContext = context;
	mWebWindow = webwindow;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
	boolean consumed = false;
	switch (event.getActionMasked()) {
	case MotionEvent.ACTION_DOWN:
	    /* 右下から戻る */
	    SharedPreferences pref = AppUtil.getSharedPreferences(mWebWindow.mContext);
	    boolean flg = pref.getBoolean("right_corner_flg", false);
	    if (flg) {
		DisplayMetrics dm = mWebWindow.mContext.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// Defaults apply only when nothing was saved. Portrait uses 2/3 width and 1/3 height;
		// landscape uses half width and 2/3 height. For 1080x1920 that gives 720x640.
		int defaultWidth = (int) (screenWidth / 1.5);
		int defaultHeight = screenHeight / 3;
		if (screenWidth > screenHeight) {
		    defaultWidth = screenWidth / 2;
		    defaultHeight = (int) (screenHeight / 1.5);
		}

		// Default origin is a third of the screen; at 1080 wide, 360 - 0.5 = 359.5, truncated to
		// 359.
		int nowX = pref.getInt("x", (int) (screenWidth / 3 - 0.5));
		int nowY = pref.getInt("y", (int) (screenHeight / 3 - 0.5));
		int nowW = pref.getInt("w", defaultWidth);
		int nowH = pref.getInt("h", defaultHeight);

		mWebWindow.setWindowPos(nowX, nowY, true);
		mWebWindow.setContentSize(nowW, nowH, true);

		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("right_corner_flg", false);
		edit.commit();

		LinearLayout iconArea = (LinearLayout) mWebWindow.findViewById(R.id.icon_area);
		ImageView mimg = (ImageView) iconArea.findViewById(R.id.small_icon);
		if (mimg != null) {
		    mimg.setImageBitmap(null);
		}
		iconArea.setVisibility(View.GONE);
		LinearLayout windowTop = (LinearLayout) mWebWindow.findViewById(R.id.window_top);
		ViewGroup.LayoutParams lp = windowTop.getLayoutParams();
		ViewGroup.MarginLayoutParams lpp = (ViewGroup.MarginLayoutParams) lp;
		// Puts back a 13 dp top margin on the title area; the cast needs the parent to supply
		// MarginLayoutParams.
		lpp.setMargins(0, AppUtil.convertDpToPx(mContext, 13), 0, 0);
		windowTop.setLayoutParams(lpp);
	    } else {
		isDown = false;
		isDownReady = true;
		downPt.set(event.getRawX(), event.getRawY());
		downViewPos.set(mWebWindow.getWindowX(), mWebWindow.getWindowY());
	    }

	    consumed = true;
	    break;
	case MotionEvent.ACTION_MOVE:
	    if (isDown) {
		// ドラッグ中の処理
		int newX = (int) (downViewPos.x + (event.getRawX() - downPt.x));
		int newY = (int) (downViewPos.y + (event.getRawY() - downPt.y));

		mWebWindow.setWindowPos(newX, newY, true);
		consumed = true;
	    } else if (isDownReady) {
		// ドラッグに移行するか判断する
		if (PointF.length(event.getRawX() - downPt.x, event.getRawY() - downPt.y) > 10 * mWebWindow.getmDesnsity()) {
		    isDown = true;
		    isDownReady = false;
		}
		consumed = true;
	    } else {
		consumed = true;
	    }
	    break;
	case MotionEvent.ACTION_UP:
	case MotionEvent.ACTION_CANCEL:
	    // ドラッグ終了時の処理
	    if (isDown) {
		// ドラッグ済みなので何もしない(After)
		isDown = false;
		isDownReady = false;
		consumed = true;
	    } else {
		// A tap: the press armed a drag that never started, or restored the window from its corner.
		isDown = false;
		isDownReady = false;
		if (!mWebWindow.ismIsFocusable()) {
		    // 非アクティブの時アクティブに
		    mWebWindow.focusToWindow();
		    consumed = true;
		} else {
		    // Because of the first check this reduces to mControl being non-null and reporting the
		    // top window.
		    if (mWebWindow.mControl != null && (mWebWindow.mControl == null || mWebWindow.mControl.isTopWindow())) {
			// 一番上のウィンドウへ
			mWebWindow.bringToTopWindow();
		    }
		    consumed = true;
		}
	    }
	    break;
	}
	return consumed;
    }
}
