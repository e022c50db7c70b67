/*
 * Shows a one-time notice popup built from a newline-separated text, with an OK button that opens
 * the notice's link and a Cancel button. The constructor parses the text into a Notice and builds
 * the dialog only when the current time falls inside the notice's period. It also needs either a
 * forced recheck, or a notice id that differs from the saved one together with the user info flag
 * being set. The shown id is saved first, so the same notice is not built again unless recheck is
 * true. When nothing is built, mDialog stays null, and showAuto is the only method that checks for
 * that.
 */
package info.valvito.webbrowser.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import info.valvito.webbrowser.AppUtil;
import info.valvito.webbrowser.R;
import info.valvito.webbrowser.WebViewActivity;
import info.valvito.webbrowser.browser.WebWindow;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NoticeDialog {
	private MyDialog mDialog;										/* Dialogを表示する */
	private WindowManager.LayoutParams mWindowParams;				/* Dialog設定 */
	private LayoutInflater mInflater;
	private Context mContext;
	private View mRootView;											/* レイアウトを表示 */
	private View mContent;
	private int mKiten;
	private Point mKitenPt = new Point();
	private WebViewActivity mWebViewActivity;
	private WebWindow mWebWindow;
	private TextView mNoticeText;
	private Button mOkBtn;
	private Button mCancelBtn;
	private String mReferer;

	/*
	 * コンストラクタ
	 */
	public NoticeDialog(Context context, WebViewActivity webViewActivity,WebWindow webWindow, String result, boolean recheck,String referer) {
		mContext = context;
		mWebViewActivity = webViewActivity;
		mWebWindow = webWindow;
		mReferer = referer;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Parsing happens before any check, so a text with fewer than four lines throws here even
		// when no notice would be shown.
		Notice notice = new Notice(result);
		SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
		final String id = pref.getString("notice_id","");
		Boolean userinfoFlg = pref.getBoolean("user_info_flg", false);
		// The saved id and the flag matter only when recheck is false. With recheck true, the
		// period check must still pass.
		if((!notice.id.equals(id) && userinfoFlg) || recheck) {
			if(checkPeriod(notice.start, notice.end)) {
				/* お知らせIdの更新 */
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("notice_id", notice.id);
				// commit writes the new id synchronously before the dialog is built, so the id
				// counts as seen even if the popup is never shown.
				edit.commit();
				/* お知らせダイアログの表示 */
				init(notice);
			}
		}
		
	}
	
	/**
	 * Returns true only when now is strictly after start and strictly before end. Both are parsed
	 * as 14-digit yyyyMMddHHmmss values in the device's default time zone. An unparsable value
	 * logs the exception and returns false, which hides the notice.
	 */
	private boolean checkPeriod(String start,String end) {
		boolean rtn = false;
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			Date s = sdf.parse(start);
			Date e = sdf.parse(end);
			Date now = cal.getTime();
			if(s.before(now) && e.after(now)) {
				rtn = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return rtn;
	}
	
	private void init(Notice notice){

		// The window setup matches the popup style: no dimming, top-left gravity so x and y are
		// pixel offsets, and outside-touch reporting for MyDialog.
		mDialog = new MyDialog(mContext, R.style.Theme_CustomProgressDialog);
		Window window = mDialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
		        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
		        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
		        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mWindowParams = window.getAttributes();
		mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = 200;
		mWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
		mWindowParams.x = 0;
		mWindowParams.y = 0;
		mWindowParams.format = PixelFormat.TRANSLUCENT;
		if (!(mContext instanceof Activity)) {
			// Only the floating window's notice, shown from the service, needs a system window
			// type; the full-screen browser's is a window of its activity and needs no permission.
			mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		mWindowParams.dimAmount = 0.0f;
		window.setAttributes(mWindowParams);

		mRootView = mInflater.inflate(R.layout.notice_dialog, null);
		mDialog.setContentView(mRootView);
		mContent = mRootView.findViewById(R.id.base_layout);
		
		mNoticeText = (TextView)mRootView.findViewById(R.id.notice);
		// The message line is rendered as HTML, so tags in it format the text instead of showing
		// literally.
		CharSequence cs = Html.fromHtml(notice.message);
		
		mNoticeText.setText(cs);
		
		mOkBtn = (Button)mRootView.findViewById(R.id.ok);
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// notice.url is the fifth part of the text, or an empty string when the text has
				// only four parts.
				showUrl(notice.url);
				dismiss();
			}
		});
		
		mCancelBtn = (Button)mRootView.findViewById(R.id.cancel);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		BaseDialogLayout base = new BaseDialogLayout(mContext);
		base.setTitle(mRootView);
		
	}
	
	public void dismiss() {
		mDialog.dismiss();
	}
	/**
	 * Only one target navigates: the activity when set, otherwise mWebWindow, which must then be
	 * non-null.
	 */
	public void showUrl(String url) {
		if(mWebViewActivity != null) {
			mWebViewActivity.mHttpApi.setmEventId("A4");
			mWebViewActivity.goBrowsing(url);
		} else {
			mWebWindow.mHttpApi.setmEventId("A4");
			mWebWindow.goBrowsing(url);
		}
	}
	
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
	 * x and y are top-left pixel offsets because of the gravity set in init; updateWindow
	 * reapplies the shared params.
	 */
	public void setWindowPos(int x,int y) {
		mWindowParams.x = x;
		mWindowParams.y = y;
		updateWindow();
	}
	
	public void show(Point point,int kiten) {
		mKiten = kiten;
		mKitenPt.set(point.x,point.y);
		setWindowPos(point.x,point.y);
	    mDialog.show();
	}
	
	/**
	 * Centers a 300 x 270 dp area. At 720 x 1280 px with density 2.0, x = (720 - 600) / 2 = 60 and
	 * y = (1280 - 540) / 2 = 370. The null check covers notices that failed the constructor's
	 * checks.
	 */
	public void showAuto() {
        if(mDialog != null) {
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            Point point = new Point();
            point.set((int)((metrics.widthPixels - (300 * metrics.density)) / 2),
                    (int)((metrics.heightPixels - (270 * metrics.density)) / 2));
            show(point, KITEN_LT);
        }
    }
	
	public void updateWindow() {
		mDialog.getWindow().setAttributes(mWindowParams);
	}

	
	private static class ListItem {
		String title;
		Object icon;
		Object value;
		
		public void clean() {
			
		}
	}
	
	/**
	 * These values, 0 to 3, are for show's kiten argument, which is only stored; showAuto passes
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
        	NoticeDialog.this.dismiss();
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
            // Outside touches, reported because of FLAG_WATCH_OUTSIDE_TOUCH, close the notice and
            // are consumed by returning true.
            case MotionEvent.ACTION_OUTSIDE:
            	NoticeDialog.this.dismiss();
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
	
	/**
	 * Splits the text on newlines with limit 0, which drops trailing empty parts. The parts are,
	 * in order: id, start, end, message and an optional url.
	 */
	static class Notice {
        public Notice(String result) {
            String[] data = result.split("\n",0);
            this.id = data[0];
            this.start = data[1];
            this.end = data[2];
            this.message = data[3];
            // For example, "a\nb\nc\nd\n" splits into four parts because the trailing empty part
            // is dropped, so url becomes "".
            if(data.length>= 5) {
                this.url = data[4];
            } else {
                this.url = "";
            }
        }
        
        String id;
        String start;
        String end;
        String message;
        String url;
    }
}
