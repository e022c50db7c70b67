/*
 * Shows a floating popup that lists the current WebView's back/forward history and opens the entry
 * the user taps. The list is newest first and holds at most 100 entries. The constructor builds
 * the whole dialog at once: init sets up the window, inflates the layout and calls getHistory to
 * fill mListData, then hands that same list to the adapter. Callers then place and display the
 * popup with show or showAuto, and setWindowPos and updateWindow push mWindowParams back to the
 * dialog's window. The popup closes on an item tap, the back key or a touch outside it; with an
 * empty history it also closes itself about two seconds after construction.
 */
package info.valvito.webbrowser.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import info.valvito.webbrowser.R;
import info.valvito.webbrowser.WebViewActivity;
import info.valvito.webbrowser.browser.WebWindow;

import java.util.ArrayList;

public class HistoryListDialog {
	private MyDialog mDialog;										/* Dialogを表示する */
	private WindowManager.LayoutParams mWindowParams;				/* Dialog設定 */
	private LayoutInflater mInflater;
	private Context mContext;
	private View mRootView;											/* レイアウトを表示 */
	private View mContent;
	private int mKiten;
	/**
	 * Holds a copy of the last point passed to show, separate from the caller's Point object.
	 */
	private Point mKitenPt = new Point();
	private WebViewActivity mWebViewActivity;
	private WebWindow mWebWindow;
	private boolean mIsService;
	
	/* リスト */
	private ListView mListView;
	/* 表示するリスト */
	private ArrayList<CustomData> mListData = new ArrayList<CustomData>();
	
	/*
	 * コンストラクタ
	 */
	public HistoryListDialog(Context context, WebViewActivity webViewActivity,WebWindow webWindow) {
		mContext = context;
		mWebViewActivity = webViewActivity;
		mWebWindow = webWindow;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}
	
	private void init(){
		// The dialog must exist before its window attributes can be read and changed. The params
		// object is kept in mWindowParams so later position changes edit that same instance.
		mDialog = new MyDialog(mContext, R.style.Theme_CustomProgressDialog);
		Window window = mDialog.getWindow();
		// NOT_TOUCH_MODAL passes touches outside the popup on to the windows behind it.
		// WATCH_OUTSIDE_TOUCH still reports those touches as ACTION_OUTSIDE, so
		// MyDialog.onTouchEvent can close the popup.
		window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
		        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
		        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
		        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// Dimming is turned off here and dimAmount is zero below, so the page behind stays fully
		// visible.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mWindowParams = window.getAttributes();
		mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = 200;
		// With top-left gravity, x and y are plain pixel offsets from the screen's top-left
		// corner, which is how setWindowPos and show use them.
		mWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
		mWindowParams.x = 0;
		mWindowParams.y = 0;
		mWindowParams.format = PixelFormat.TRANSLUCENT;
		if (!(mContext instanceof Activity)) {
			// Only a dialog shown from the service (the floating window) needs a system window type;
			// the full-screen browser's is a window of its activity and needs no overlay permission.
			mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		mWindowParams.dimAmount = 0.0f;
		window.setAttributes(mWindowParams);

		mRootView = mInflater.inflate(R.layout.history_list_dialog, null);
		mDialog.setContentView(mRootView);
		mContent = mRootView.findViewById(R.id.base_layout);
		
		mListView = (ListView)mRootView.findViewById(R.id.listview);
		// The list must be filled before the adapter is created. An empty history also starts the
		// delayed auto-close here, even before show is called.
		getHistory();
		// The adapter wraps mListData itself, so a tapped position indexes straight into that
		// list.
		CustomAdapter customAdapater = new CustomAdapter(mContext,0,mListData);
		mListView.setAdapter(customAdapater);
		
		mListView.setScrollingCacheEnabled(false);
		
		/* 
		 * ListViewクリック時
		 */
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id)
			{
			
				/* データ取得 */
				CustomData data = mListData.get(position);
				// The two targets are checked separately, so when both are set the URL opens in
				// each. Each target gets its event id set on its own mHttpApi before it navigates.
				if(mWebViewActivity != null) {
					/* 履歴からページを開く */
					mWebViewActivity.mHttpApi.setmEventId("A4");
					mWebViewActivity.goBrowsing(data.getUrl());
				}
				if(mWebWindow != null) {
					mWebWindow.mHttpApi.setmEventId("A4");
					mWebWindow.goBrowsing(data.getUrl());
					
				}
				
				dismiss();
				
			}
		});
		BaseDialogLayout base = new BaseDialogLayout(mContext);
		base.setTitle(mRootView);
		
	}
	
	/*
	 * 履歴取得
	 */
	public void getHistory(){
		String url;
		String title;
		int i = 0;
		WebView wv;
		// The activity's WebView is used when both targets are set. With no activity, mWebWindow
		// must be non-null or this throws.
		if(mWebViewActivity!=null)
			wv = mWebViewActivity.mHtml5WebView;
		else
			wv = mWebWindow.getmWebView();
		// copyBackForwardList returns a snapshot, so the loop reads a fixed list even if the
		// WebView navigates meanwhile.
		WebBackForwardList wList = wv.copyBackForwardList();
		int rowcount = wList.getSize();
		if(rowcount > 0) {
			while(rowcount > i) {
				// Items are read from the end so the newest page comes first. With 3 entries, i =
				// 0, 1, 2 reads indices 2, 1, 0, and i becomes each row's id.
				url = wList.getItemAtIndex(rowcount - i - 1).getUrl();
				title = wList.getItemAtIndex(rowcount - i - 1).getTitle();
				mListData.add(new CustomData(i, title, null, url));
				i++;
				/* 100件を超える場合は処理をとめる */
				if(i >= 100) {
					break;
				}
			}
		}	else {
			// With nothing to list, a toast is shown and a background thread waits 2000 ms. It
			// then posts dismiss through mHandler, so the close runs on the thread that built the
			// dialog; that thread needs a Looper for new Handler() to work.
			Toast.makeText(mContext, mContext.getString(R.string.no_history), Toast.LENGTH_SHORT).show();
			final Handler mHandler = new Handler();
			new Thread(new Runnable(){
				public void run(){
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mHandler.post(new Runnable(){
						public void run(){
							dismiss();
						}
					});
				}
			}).start();
		}

	}
	
	public void dismiss() {
		mDialog.dismiss();
	}
	
	public int getContentHeight() {
		// These size accessors work on the layout params of the base_layout view, not on the
		// window.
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

	public void setContentHeight(int value) {
		// The cast assumes base_layout sits inside a FrameLayout; any other params type throws
		// ClassCastException.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mContent.getLayoutParams();
		layoutParams.height = value;
		mContent.setLayoutParams(layoutParams);
	}

	public void setContentSize(int width,int height) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mContent.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		mContent.setLayoutParams(layoutParams);
	}
	
	public void setContentWidth(int value) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mContent.getLayoutParams();
		layoutParams.width = value;
		mContent.setLayoutParams(layoutParams);
	}

	/**
	 * The change takes effect at once because updateWindow reapplies the whole shared params
	 * object.
	 */
	public void setWindowPos(int x,int y) {
		mWindowParams.x = x;
		mWindowParams.y = y;
		updateWindow();
	}
	
	/**
	 * kiten is only stored here; the window is placed with its top-left corner at point.
	 */
	public void show(Point point,int kiten) {
		mKiten = kiten;
		mKitenPt.set(point.x,point.y);
		setWindowPos(point.x,point.y);
	    mDialog.show();
	}
	
	/**
	 * Centers a 300 x 270 dp area. At 1080 x 1920 px with density 3.0, x = (1080 - 900) / 2 = 90
	 * and y = (1920 - 810) / 2 = 555.
	 */
	public void showAuto(View view) {

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		Point point = new Point();
		point.set((int)((metrics.widthPixels - (300 * metrics.density)) / 2),
				(int)((metrics.heightPixels - (270 * metrics.density)) / 2));
		show(point, KITEN_LT);
	}
	
	public void updateWindow() {
		mDialog.getWindow().setAttributes(mWindowParams);
	}

	/**
	 * These values, 0 to 3, are passed as the kiten argument of show; showAuto always passes
	 * KITEN_LT.
	 */
	public static final int KITEN_LT = 0;
	public static final int KITEN_RT = 1;
	public static final int KITEN_LB = 2;
	public static final int KITEN_RB = 3;

	public interface OnClientListener {
		void onClick(View v, int position, Object value);
		void onDismiss();
	}
	
	/**
	 * Sends the back key and outside touches to the outer dismiss. Its other overrides only call
	 * the superclass.
	 */
	class MyDialog extends Dialog
    {
        public MyDialog(Context context, int theme)
        {
            super(context, theme);
        }
        
        @Override
        public boolean dispatchKeyEvent(android.view.KeyEvent event)
        {
            return super.dispatchKeyEvent(event);
        }
        
        @Override
        public boolean dispatchTouchEvent(android.view.MotionEvent event)
        {
            return super.dispatchTouchEvent(event);
        }
        
        @Override
        public void onBackPressed(){
        	HistoryListDialog.this.dismiss();
        }
        
        @Override
        public boolean onContextItemSelected(android.view.MenuItem item)
        {
            return super.onContextItemSelected(item);
        }
        
        @Override
        public void onContextMenuClosed(android.view.Menu menu)
        {
            super.onContextMenuClosed(menu);
        }
        
        @Override
        public void onCreateContextMenu(android.view.ContextMenu menu, android.view.View v,
                android.view.ContextMenu.ContextMenuInfo menuInfo)
        {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
        
        @Override
        public boolean onMenuItemSelected(int featureId, android.view.MenuItem item)
        {
            return super.onMenuItemSelected(featureId, item);
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
        	boolean result = true;
            switch(event.getActionMasked()) {
            // Outside touches, reported because of FLAG_WATCH_OUTSIDE_TOUCH, close the popup and
            // are consumed by returning true.
            case MotionEvent.ACTION_OUTSIDE:
            	HistoryListDialog.this.dismiss();
            	break;
            default:
            	result = super.onTouchEvent(event);
            	break;
            }
            return result;
        }
        
        @Override
        public void onWindowFocusChanged(boolean hasFocus)
        {
            super.onWindowFocusChanged(hasFocus);
        }
    }
}
