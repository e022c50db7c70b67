/*
 * ListView whose rows can be dragged by the R.id.icon handle in each row. A down on a visible
 * handle starts a drag in onInterceptTouchEvent, which takes the rest of the gesture so that later
 * events arrive at onTouchEvent. On release, onTouchEvent restores the row and reports the from
 * and to positions to the DropListener. mDragPos and mDragView carry the drag between the two
 * methods.
 */
package info.valvito.webbrowser.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import info.valvito.webbrowser.R;

/*
 * 行のつまみ(R.id.icon)をドラッグして並び替えられるListView
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	/** ドラッグ中の行 (ドラッグしていなければINVALID_POSITION) */
	private int mDragPos = AdapterView.INVALID_POSITION;
	private View mDragView;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Drags start only when a DropListener is set, since the drop calls it without a null
		// check.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null) {
			int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (pos != AdapterView.INVALID_POSITION) {
				// ListView keeps children only for visible rows, so the child index is the adapter
				// position minus the first visible position.
				View row = getChildAt(pos - getFirstVisiblePosition());
				View grabber = row.findViewById(R.id.icon);
				if (grabber != null && grabber.getVisibility() == View.VISIBLE) {
					// つまみの上で押されたときだけドラッグを始める
					int[] loc = new int[2];
					grabber.getLocationOnScreen(loc);
					// Raw screen coordinates minus the handle's screen location give the point
					// inside the handle. For example, a touch at (130, 410) on a handle at (100,
					// 400) sized 48×48 gives (30, 10), which is inside.
					int x = (int) ev.getRawX() - loc[0];
					int y = (int) ev.getRawY() - loc[1];
					if (x >= 0 && y >= 0 && x < grabber.getWidth() && y < grabber.getHeight()) {
						mDragPos = pos;
						mDragView = row;
						// The dragged row is shown at half opacity until the gesture ends.
						row.setAlpha(0.5f);
						// Returning true takes the rest of this gesture away from the children and
						// sends it to onTouchEvent.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPos == AdapterView.INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getAction();
		// CANCEL restores the row and ends the drag, but only UP reports a drop.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mDragView.setAlpha(1f);
			int from = mDragPos;
			mDragPos = AdapterView.INVALID_POSITION;
			if (action == MotionEvent.ACTION_UP) {
				int to = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (to == AdapterView.INVALID_POSITION) {
					// リストの上下の外で離したときは端へ移動する
					to = ev.getY() < 0 ? 0 : getCount() - 1;
				}
				// Releasing on the starting row reports nothing.
				if (to != from) {
					mDropListener.drop(from, to);
				}
			}
		}
		// Moves during a drag are consumed, so the list does not scroll; rows stay in place until
		// the listener reorders the data.
		return true;
	}
}
