/*
 * Touch listener for the resize handle that grows the window content from the press point. A press
 * records the raw point, window position and content size. Moves apply start size plus finger
 * delta with a 100 dp minimum. Release recomputes from the final point, also caps each side at the
 * screen's pixel size, and applies the result.
 */
package info.valvito.webbrowser.browser;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class DragScaleClass implements View.OnTouchListener {
    // 移動開始時
    PointF downPt = new PointF(); // タップ位置
    Point downViewPos = new Point(); // Viewのあったウィンドウの座標
    /**
     * x holds width and y holds height.
     */
    Point downViewSize = new Point(); // Viewのサイズ
    boolean isDown = false; // ドラッグ済みのフラグ
    private WebWindow mWebWindow;

    DragScaleClass(WebWindow window) {
	super();
	mWebWindow = window;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
	boolean consumed = false;
	switch (event.getActionMasked()) {
	case MotionEvent.ACTION_DOWN:
	    isDown = true;
	    downPt.set(event.getRawX(), event.getRawY());
	    downViewPos.set(mWebWindow.getWindowX(), mWebWindow.getWindowY());
	    downViewSize.set(mWebWindow.getContentWidth(), mWebWindow.getContentHeight());
	    consumed = true;
	    break;
	case MotionEvent.ACTION_MOVE:
	    if (isDown) {
		// ドラッグ中の処理
		int newW = (int) (downViewSize.x + (event.getRawX() - downPt.x));
		int newH = (int) (downViewSize.y + (event.getRawY() - downPt.y));
		// Minimum side is 100 dp, 200 px at density 2. Starting 400 wide and dragging left by 250
		// gives 150, raised to 200.
		if (newW < 100 * mWebWindow.getmDesnsity()) {
		    newW = (int) (100 * mWebWindow.getmDesnsity());
		}
		if (newH < 100 * mWebWindow.getmDesnsity()) {
		    newH = (int) (100 * mWebWindow.getmDesnsity());
		}
		mWebWindow.setContentSize(newW, newH, true);
		consumed = true;
	    }
	    break;
	case MotionEvent.ACTION_UP:
	case MotionEvent.ACTION_CANCEL:
	    // ドラッグ終了時の処理
	    if (isDown) {
		isDown = false;
		// 画面サイズと最小サイズの範囲に収める
		int newW = (int) (downViewSize.x + (event.getRawX() - downPt.x));
		int newH = (int) (downViewSize.y + (event.getRawY() - downPt.y));
		// The screen-size cap applies only on release, so during a move the content can grow past
		// the screen.
		DisplayMetrics dm = mWebWindow.getmContext().getResources().getDisplayMetrics();
		int maxW = dm.widthPixels;
		int maxH = dm.heightPixels;
		if (newW > maxW) {
		    newW = maxW;
		}
		if (newH > maxH) {
		    newH = maxH;
		}
		if (newW < 100 * mWebWindow.getmDesnsity()) {
		    newW = (int) (100 * mWebWindow.getmDesnsity());
		}
		if (newH < 100 * mWebWindow.getmDesnsity()) {
		    newH = (int) (100 * mWebWindow.getmDesnsity());
		}
		mWebWindow.setContentSize(newW, newH, true);

		consumed = true;
	    } else {
		isDown = false;
	    }
	}
	return consumed;
    }
}
