/*
 * Shows a small floating, undimmed window that asks for the user's sex, through two radio buttons,
 * and a year, picked through YearListDialog from a button whose text holds the choice. OK stays
 * disabled until checkConditions sees a checked button and non-empty year text, and each radio
 * change or year selection re-runs that check. Every close path, whether OK, cancel, back or a tap
 * outside, goes through dismiss(flg). That method first saves the answers to shared preferences
 * and passes them, with the current address and user agent, to the WebWindow's HTTP helper. Saved
 * answers prefill the form when it is built.
 */
package info.valvito.webbrowser.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import info.valvito.webbrowser.AppUtil;
import info.valvito.webbrowser.R;
import info.valvito.webbrowser.browser.WebWindow;

import java.util.ArrayList;

public class UserAccountDialog {
	private MyDialog			mDialog;
	private View				mRootView;
	private LayoutInflater		mInflater;
	private WindowManager.LayoutParams mWindowParams;
	private Context				mContext;
	private boolean				mIsService;
	private Button				mOkBtn;
	private Button				mCancelBtn;
	private RadioButton			mRadio1;
	private RadioButton			mRadio2;
	private Button				mSpinner;
	
	/** 矩形の表示コンテンツ */
	private View				mContent;
	
	/** リストビュー */
	private ListView			mListView;
	private ArrayList<CustomData> mListData = new ArrayList<CustomData>();

	/** 基準点座標 */
	private Point				mKitenPt = new Point();
	private int					mKiten;
	public static final int	KITEN_LT = 0;
	public static final int KITEN_RT = 1;
	public static final int KITEN_LB = 2;
	public static final int KITEN_RB = 3;

	private WebWindow mWebWindow;
	
	/**
	 * init runs at once and needs mContext and mInflater; mWebWindow is used only later, when the
	 * dialog closes.
	 */
	public UserAccountDialog(Context context, WebWindow webWindow) {
		mContext = context;
		mWebWindow = webWindow;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}

	private void init() {
		
		mDialog = new MyDialog(mContext, R.style.Theme_CustomProgressDialog);
		Window window = mDialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		//ウィンドウ位置や透明度を設定する
		mWindowParams = window.getAttributes();
		mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = 200;
		mWindowParams.gravity	= Gravity.LEFT | Gravity.TOP;
		mWindowParams.x		= 0;
		mWindowParams.y		= 0;
		mWindowParams.format = PixelFormat.TRANSLUCENT;// TRANSPARENT = 完全透明
		mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		mWindowParams.dimAmount	= 0; // 0.6f = 背景の暗さ
		window.setAttributes(mWindowParams);
		
		//ルートなるビュー
		mRootView = mInflater.inflate(R.layout.user_account_dialog, null);
		mDialog.setContentView(mRootView);
		
		//コンテンツを取得
		mContent	= mRootView.findViewById(R.id.base_layout);
		
		//"1" for man and "2" for woman
		mRadio1 = (RadioButton)mRootView.findViewById(R.id.radiobutton_man);
		// The radio and year listeners can only enable OK, never disable it, so once enabled it
		// stays enabled.
		mRadio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (checkConditions()) {
					mOkBtn.setEnabled(true);
				}
			}
		});
		mRadio2 = (RadioButton)mRootView.findViewById(R.id.radiobutton_woman);
		mRadio2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (checkConditions()) {
					mOkBtn.setEnabled(true);
				}
			}
		});
		mSpinner = (Button)mRootView.findViewById(R.id.button_spinner);
		mSpinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new YearListDialog is built on each click and given mSpinner; its selection
				// callback re-checks the conditions, which read mSpinner's text.
				final YearListDialog yearDialog = new YearListDialog(mContext, mSpinner);
				yearDialog.showAuto(v);
				yearDialog.setItemSelectListener(new ItemSelectListener() {
					@Override
					public void onSelect() {
						if (checkConditions()) {
							mOkBtn.setEnabled(true);
						}
					}
				});
			}
		});
		mOkBtn = (Button)mRootView.findViewById(R.id.ok);
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss(true);
				Toast.makeText(mContext, mContext.getString(R.string.thank_you) , Toast.LENGTH_SHORT).show();
			}
		});
		// Starts disabled; only a passing checkConditions turns it on.
		mOkBtn.setEnabled(false);
		mCancelBtn = (Button)mRootView.findViewById(R.id.cancel);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss(false);
			}
		});
		
		// The prefill must come after mOkBtn is assigned, because group.check fires the radio
		// listener, which touches mOkBtn.
		SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
		// The default "3", or any value other than "1" or "2", leaves the group with no button
		// checked.
		String sex = pref.getString("user_sex", "3");
		RadioGroup group = (RadioGroup) mRootView.findViewById(R.id.radiogroup); 
		if (sex.equals("1")) {
			group.check(R.id.radiobutton_man);
		} else if (sex.equals("2")) {
			group.check(R.id.radiobutton_woman);
		}
		String year = pref.getString("user_year", "");
		// setText fires no check listener, so restoring the year alone does not enable OK.
		mSpinner.setText(year);
	}
	
	/**
	 * Both parts must hold. Example: the woman button is checked but the year text is empty, so
	 * the result is false and OK stays disabled.
	 */
	private boolean checkConditions() {
		if ((mRadio1.isChecked() || mRadio2.isChecked())
		 && !mSpinner.getText().equals("")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * With flg false, the form is ignored and sex "3" with an empty year is saved and sent. With
	 * flg true, sex is "1" or "2" according to the checked button ("3" if none is checked) and
	 * year is the button text. user_info_flg becomes true in both cases. Example: OK with woman
	 * and 1985 gives "2" and "1985".
	 */
	public void addUserAccount(Boolean flg) {
		String sex = "3";
		String year = "";
		if (flg) {
			if (mRadio1.isChecked()) {
				sex = "1";
			} else if (mRadio2.isChecked()) {
				sex = "2";
			}
			year = mSpinner.getText().toString();
		}
		SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("user_sex",  sex);
		edit.putString("user_year", year);
		edit.putBoolean("user_info_flg", true);
		// commit writes synchronously before the network call, so the stored answers do not depend
		// on the post.
		edit.commit();
		
		//HttpApi
		String url = mWebWindow.getmUriEditText().getText().toString();
		String userAgent = mWebWindow.getmWebView().getSettings().getUserAgentString();
		mWebWindow.mHttpApi.postPersonInfo(sex, year, url, userAgent);
	}
	
	/**
	 * Sends outside taps and back presses to dismiss(false); the other overrides only forward to
	 * Dialog.
	 */
	class MyDialog extends Dialog {

		public MyDialog(Context context, int theme) {
			super(context, theme);
		}

    	 //ウィンドウフォーカスの変化
		@Override public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
		}

	  	 //画面外のタップを無視しない	
		@Override
	    public boolean onTouchEvent(MotionEvent event) {
		     // An outside tap counts as cancel, so the default answers are saved and sent before
		     // the window closes.
		     if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE)
			{
				 UserAccountDialog.this.dismiss(false);
				 return true;
			}
			return super.onTouchEvent(event);
		}

		@Override
		public void onBackPressed() {
			// Back also cancels through dismiss(false), so it too saves and sends the defaults.
			UserAccountDialog.this.dismiss(false);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			return super.dispatchTouchEvent(ev);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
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

	}	
	
	/** 表示UIの位置を指定　*/
	public void setWindowPos(int posX, int posY) {
		// Writes the shared params and re-applies them, so it works before or after show.
		mWindowParams.x	= posX;
		mWindowParams.y	= posY;
		updateWindow();
	}

	public int getWindowX(){
		return mWindowParams.x;
	}

	public int getWindowY() {
		return mWindowParams.y;
	}

	/** コンテントサイズの指定 */
	public void setContentSize(int width, int height) {
		// Requires base_layout's parent to be a FrameLayout, or the cast throws.
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mContent.getLayoutParams();
		param.width		= width;
		param.height	= height;
		mContent.setLayoutParams(param);
	}

	/** コンテントサイズの指定(横幅) */
	public void setContentWidth(int width) {
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mContent.getLayoutParams();
		param.width		= width;
		mContent.setLayoutParams(param);
	}

	/** コンテントサイズの指定(縦幅) */
	public void setContentHeight(int height) {
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mContent.getLayoutParams();
		param.height	= height;
		mContent.setLayoutParams(param);
	}

	public int getContentWidth() {
		// Returns the requested width, which may be a MATCH_PARENT or WRAP_CONTENT constant rather
		// than pixels.
		int ret = mContent.getLayoutParams().width;
		return ret;
	}

	public int getContentHeight(){
		int ret = mContent.getLayoutParams().height;
		return  ret;
	}

	/** ウィンドウの表示 */ 
	public void show(Point wPt, int kiten) {
		// The anchor is only stored, because this MyDialog does not re-place the window on focus
		// change; the window stays where setWindowPos put it.
		mKiten = kiten;
		mKitenPt.set(wPt.x, wPt.y);

		// 座標のセット
		setWindowPos(wPt.x, wPt.y);

		//表示に変更
		mDialog.show();
	}

	/**
	 * Saving runs before the window closes, so an exception from addUserAccount leaves the dialog
	 * open.
	 */
	public void dismiss(Boolean flg) {
		addUserAccount(flg);
		mDialog.dismiss();
	}
	
	public boolean isShowing() {
		return mDialog.isShowing();
	}

	/** 画面中央 */
	public void showAuto() {

		//リソースから画面の縦横の情報を取得する
		// Centers a 300 x 350 dp box. At 1080 x 1920 px and density 3: x = (1080-900)/2 = 90, y =
		// (1920-1050)/2 = 435.
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

		int wX; //ウィンドウのX座標
		int wY; //ウィンドウのY座標

		// ウィンドウの座標
		Point cWin = new Point();

		//画面中央を求める
		wX = (int) ((metrics.widthPixels - (300 * metrics.density)) / 2 );
		wY = (int) ((metrics.heightPixels - (350 * metrics.density)) / 2);
		cWin.set(wX, wY);
		int kiten = KITEN_LT;

		//表示の開始
		show(cWin, kiten);
	}
	
	/** ウィンドウパラメータを更新する　*/
	public void updateWindow() {
		// Without this call, edits to mWindowParams do not move the window.
		mDialog.getWindow().setAttributes(mWindowParams);
	}

	/** リスナーのインターフェース */
	public interface OnClientListener {
		/** クリックイベントを受け取る */
		public void onClick(View view, int index, Object data);

		/** 閉じる通知を受け取る */
		public void onDismiss();
	}
}
