/*
 * Runs a tabbed in-app browser screen: each tab is a TabInfo in mTabMap, keyed by a three-digit
 * id, that holds its own HTML5WebView, its own WebViewClient and WebChromeClient, its tab-strip
 * views and an optional home view shown in place of the WebView when the tab's URL is the home
 * sentinel string. onCreate picks a start URL from preferences and intent extras, then
 * restoreTabView either rebuilds the saved tabs from the tabtable database or opens one new tab;
 * storeTabView writes the tabs back when the window is closed or handed to the floating service.
 * Every navigation goes through goBrowsing, which records WebHistory and then builds a Homepage
 * view, hands market links to another app, loads a URL or runs a search. mHttpApi's event id is
 * set before each navigation to tag how it started, and several branches read it back.
 * mHtml5WebView and mCurTag are kept pointing at the selected tab and must be switched together.
 */
package info.valvito.webbrowser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import info.valvito.webbrowser.browser.HTML5WebView;
import info.valvito.webbrowser.browser.Homepage;
import info.valvito.webbrowser.browser.ImageDownloader;
import info.valvito.webbrowser.browser.TabInfo;
import info.valvito.webbrowser.browser.WCClientAct;
import info.valvito.webbrowser.browser.WVClientAct;
import info.valvito.webbrowser.browser.WebHistory;
import info.valvito.webbrowser.browser.WebWindow;
import info.valvito.webbrowser.menu.CaptureViewDialog;
import info.valvito.webbrowser.menu.NoticeDialog;
import info.valvito.webbrowser.menu.SettingMenuDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import jp.co.recruit_mp.android.rmp_appirater.RmpAppirater;
import jp.co.recruit_mp.android.rmp_appirater.RmpAppirater.Options;
import jp.co.recruit_mp.android.rmp_appirater.RmpAppirater.ShowRateDialogCondition;

/**
 * WebView操作クラス
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WebViewActivity extends Activity {

	private final boolean DEBUG = false;
	private CookieSyncManager manager;
	public String mWebTitle = "";
	private boolean mIsFocusable = false;
	private boolean mIsLoading = false;
	private Bitmap mWebIcon = null;
	private LinkedHashMap<String,TabInfo> mTabMap = new LinkedHashMap<String,TabInfo>();
	private int mTabID = 0;
    public Context mContext;
	private ImageView mResizeBtn;
    private TextView mWebTitleView;
    public ProgressBar mProgressCircle;
    private AlertDialog mSelectDialog;
    public ProgressBar mProgressBar;
    private Button mHomeBtn,mBackBtn,mForwardBtn;
    private Button mMenuBtn,mMiniBtn,mMaxBtn;
    private Button mCloseBtn;
    private RelativeLayout mTopBar;
    public View mReloadBtn;
    public EditText mUriEditText;
    public ImageView mWebImageView;
    private WebHistory mWebHistory;
    private Homepage mHomepage;
    private View mHomepageView;
    public HTML5WebView mHtml5WebView;
    private WCClientAct mChromeClient;
    private WVClientAct mWebClient;
    public HttpApi mHttpApi;
    private int mDisplayWidth;
    public ImageView mBackground;
	/**
	 * Built at field initialisation with this activity as its context; storeTabView and
	 * restoreTabView open and close its database on each call.
	 */
	DatabaseHelper mHelper = new DatabaseHelper(this);
	/**
	 * True while restoreTabView is replaying saved tabs; setUrlBoxText reads it to hold back the
	 * URL box until every restored tab has reported.
	 */
	private boolean mRestoreFlag = false;
	/**
	 * Counts setUrlBoxText calls during a restore; when it reaches the tab count, the selected
	 * tab's URL is written.
	 */
	private int mRestoreCount = 0;
	/**
	 * Key of the selected tab in mTabMap; an empty string means no tab has been chosen yet, and
	 * restoreTabView then allows a restore.
	 */
	private String mCurTag = "";
	/**
	 * Set once the tab opened from a launch URL has been added during a restore, so setUrlBoxText
	 * counts that extra tab only once.
	 */
	private boolean mA2SuccessFlag = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Becomes true when the activity was started with a "back" extra, which forces
        // restoreTabView to restore the saved tabs.
        boolean flag = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay(); //ディスプレイ情報の取得 
        mDisplayWidth = disp.getWidth();
        // Created before getUrl runs, because getUrl sets event ids on it.
        mHttpApi = new HttpApi(mContext);
        //起動時にtokenをとっておく
        mHttpApi.getToken();

        // Cookieの同期を開始する
        CookieSyncManager.createInstance(mContext);
        manager = CookieSyncManager.getInstance();
        manager.startSync();
        
        // getUrl also resets the minimise flags in preferences, so it must run only once per
        // launch.
        String lastUrl = getUrl();
        String back = getIntent().getStringExtra("back");
        // A "back" extra wins over the URL that getUrl chose and marks the launch as a continue
        // (F2).
        if(back != null){
        	mHttpApi.setmEventId("F2");
        	lastUrl = back; 
        	flag = true;
        }
        // Views must be bound before restoreTabView, because addTab, goBrowsing and setUrlBoxText
        // write to them.
        setParts();
        // WebHistory must exist before tabs are added, since addTab and goBrowsing record into it.
        mWebHistory = new WebHistory();
        restoreTabView(lastUrl,flag);
        // 設定画面で指定された履歴・キャッシュ・Cookieの消去
        AppUtil.clearBrowsingData(mContext, mHtml5WebView);
        setListeners();
        changeGradViewColor();

        mHtml5WebView.setFocusable(true);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.GONE);

        //最優先でフォーカスを取る
        mHtml5WebView.requestFocus();
        // false with no referer marks a first, automatic notice check at launch.
        checkNotice(false,null);
        displayValueDialog();
    }
  	
    @Override
    protected void onResume() {
    	super.onResume();
    	// Publishes this instance for getInstance and for mWebViewActivity, which the context-menu
    	// items and launchSpeech call through; until the first resume, mWebViewActivity is null.
    	sWebViewActivity = this;
    	mWebViewActivity = this;
    }
  	private void displayValueDialog(){
	    // Registers a launch with the rating library and lets the callback below decide whether
	    // its rate dialog appears, using the string resource as the message.
	    RmpAppirater.appLaunched(
	            this,
	            new ShowRateDialogCondition() {
	                @Override
	                public boolean isShowRateDialog(
	                            long appLaunchCount,
	                            long appThisVersionCodeLaunchCount,
	                            long firstLaunchDate,
	                            int appVersionCode,
	                            int previousAppVersionCode,
	                            Date rateClickDate,
	                            Date reminderClickDate,
	                            boolean doNotShowAgain
	                            ) {
	                	// Stays true unless "remind me later" was tapped today.
	                	boolean reminderFlag = true;
	                    /* 任意の条件でダイアログフラグを返すメソッド */
		                if(reminderClickDate != null){
		                	Date date = new Date();
		            		// Compares year, month and day separately, so a reminder tapped at
		            		// 23:59 blocks the dialog only until midnight.
		            		if(reminderClickDate.getYear() == date.getYear() && reminderClickDate.getMonth() == date.getMonth()
		            				&& reminderClickDate.getDate() == date.getDate()){
		            			reminderFlag = false;
		            		}
		                }
	                    // Shows the dialog only if the user never rated, never opted out, has
	                    // launched this version at least 10 times and did not ask for a reminder
	                    // today; for example, a 9th launch returns false.
	                    return (rateClickDate == null) && (doNotShowAgain == false) && (10 <= appThisVersionCodeLaunchCount) && reminderFlag;
	                }
	            },
	            new Options(
	               	null,
	               	getString(R.string.value_dialog_message),
	               	null,
	               	null,
	               	null));
  	}
  	
    @Override
    protected void onStart() {
        super.onStart();
    }
    
	// loopj 1.4.4 holds a response handler only weakly until its callback runs
	private AsyncHttpResponseHandler mNoticeHandler;

	/**
	 * Fetches the notice page only when the default locale is Japanese; failures are ignored, and
	 * a successful body is shown in a NoticeDialog that receives recheck and referer unchanged.
	 */
	public void checkNotice(boolean recheck,String referer){
		if (Locale.JAPAN.equals(Locale.getDefault())){
			String api = "http://notice.example/new.html";
			
			AsyncHttpClient client = new AsyncHttpClient();  
			 // The handler is also stored in mNoticeHandler, so a strong reference outlives this
			 // call until the callback runs.
			 client.get(api, mNoticeHandler = new AsyncHttpResponseHandler() {  
		        @Override  
		        public void onFailure(Throwable error, String content) {  
		        }  
		  
		        @Override  
		        public void onSuccess(String content) {  
				   NoticeDialog preDialog = new NoticeDialog(mContext,WebViewActivity.this,null,content,recheck,referer);
				   preDialog.showAuto();
		        }  
		  	});
		}
	}
    
	/**
	 * Chooses the start URL from preferences and sets mHttpApi's event id to match how the browser
	 * was opened.
	 */
	private String getUrl(){
		SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
		String startup = pref.getString("startup_hp", "continue");
		String homeUrl = pref.getString("homepage", "Valvito Home");
		boolean minmaxFlg = false;
		String lastUrl = pref.getString("last_url", "");
		minmaxFlg = pref.getBoolean("minmax_flg",false);
		
		// Returning from the minimised window: reopen the last URL, or the homepage when none was
		// saved, tagged G0 so that restoreTabView restores tabs.
		if(minmaxFlg == true){
			if(lastUrl.equals("")){
				lastUrl = homeUrl;
			}
			mHttpApi.setmEventId("G0");
		}else{
			// With the continue startup setting, the last URL is reopened and tagged F2; with any
			// other setting the homepage is opened and the event id is left as it was.
			if(startup.equals("continue")){
				if(lastUrl.equals("")){
					lastUrl = homeUrl;
				}
				mHttpApi.setmEventId("F2");
			}else{
				lastUrl = homeUrl;
			}
		}
		//最小化後の復帰フラグをfalse、アクティビティ表示フラグをtrueにしておく
        Editor edit = pref.edit();
	    // Clears the minimise flag so that the next normal launch does not take the G0 path again.
	    edit.putBoolean("minmax_flg", false);
	    edit.putBoolean("activity_disp_flg", true);
	    //かならずcommit()を呼ぶ
	    edit.commit();
	    
        //起動時にURLが渡された場合
        String url = getIntent().getStringExtra("url");
        // A "url" extra overrides every choice above and is tagged A2, which restoreTabView treats
        // as opening it in an extra tab.
        if(url != null){
        	mHttpApi.setmEventId("A2");
        	lastUrl = url; 
        }
        return lastUrl;
	}
	
	/**
	 * Builds the WebView and TabInfo for a new tab strip entry, registers it under tabKey, selects
	 * that entry, and attaches the WebView and its per-tab clients to the web area.
	 */
	private void createWebWindow(String tabKey,FrameLayout mainlayout,String url,String referer){
    	// From here on, mHtml5WebView is the new tab's view; the tab key stored as its tag is how
    	// other methods find its TabInfo.
    	mHtml5WebView = new HTML5WebView(WebViewActivity.this);
		mHtml5WebView.setTag(tabKey);

		WebSettings webSettings = mHtml5WebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setSaveFormData(true);
		webSettings.setSavePassword(true);
		webSettings.setPluginState(PluginState.ON);
		SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
        boolean pcFlag = pref.getBoolean("user_agent",false);
        // When the user_agent preference is on, a desktop browser user-agent string is sent
        // instead of the default.
        if(pcFlag == true){
    		webSettings.setUserAgentString(
    				"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/28.0.1500.52 Safari/537.36");
        }

		//新たにTabInfoクラスを追加する
		TabInfo tabInfo = new TabInfo();
		tabInfo.setView(mHtml5WebView);
        ImageView iconView = (ImageView)mainlayout.findViewById(R.id.icon_image);
	    tabInfo.setIconView(iconView);
        ProgressBar progBar = (ProgressBar)mainlayout.findViewById(R.id.loading_progress);
	    tabInfo.setProgressBar(progBar);
        TextView titleView = (TextView)mainlayout.findViewById(R.id.title_text);
	    tabInfo.setTitleView(titleView);
	    tabInfo.setUrl(url);
	    tabInfo.setReferer(referer);

	    // Must be in the map before controlTabView, because controlCloseIcon uses the map size to
	    // decide whether to show the close icon.
	    mTabMap.put(tabKey, tabInfo);
	    // The strip entry carries the same key as the WebView, so click and close handlers can map
	    // the strip view back to its TabInfo.
	    mainlayout.setTag(tabKey);
	    
	    // タブの選択状態を設定する
	    controlTabView(mainlayout);
        
	    mainlayout.setOnClickListener(mTabClickListener);
        ImageView close = (ImageView)mainlayout.findViewById(R.id.tab_close);
        close.setOnClickListener(mTabCloseClickListener);
	    
	    //WebViewに必要な設定いっぱい
		FrameLayout layout = (FrameLayout) findViewById(R.id.web_area);
		//前にaddViewされたViewはremoveViewしとかないとだめっぽい。
		ViewGroup parent = (ViewGroup)mHtml5WebView.getParent();
		// A WebView can have only one parent; it is detached from any earlier parent before
		// addView.
		if(parent != null){
			parent.removeView(mHtml5WebView);
		}
		layout.addView(mHtml5WebView);
	    
        // mWebClient and mChromeClient end up pointing at the newest tab's clients; each WebView
        // keeps its own.
        mWebClient = new WVClientAct(this);
        //各タブごとにtag、viewが異なるので、WebViewClientは各タブごとに作成する。
        mWebClient.setTabInfo(tabKey, tabInfo);
        mHtml5WebView.setWebViewClient(mWebClient);

        mChromeClient = new WCClientAct(this);
        mChromeClient.setTabInfo(tabInfo);
        mHtml5WebView.setWebChromeClient(mChromeClient);
        
        // ファビコン用のデータベースを開く
		WebIconDatabase.getInstance().open(mContext.getDir("icons", Context.MODE_PRIVATE).getPath());
        
		mHtml5WebView.setOnCreateContextMenuListener(mWebContextMenuListener);
	}
    
	/**
	 * Hides the selected tab's WebView or home view, then makes the tab whose strip view was
	 * clicked the selected one and shows its content.
	 */
	private void displayTab(View view){
		// 表示されているTabのviewを非表示にする
		TabInfo tabInfo = mTabMap.get(mHtml5WebView.getTag());
        View homeViewed = tabInfo.getHomeView();
        // A tab shows either its WebView or its home view, depending on whether its URL is the
        // home sentinel string.
        if(!tabInfo.getUrl().equals("Valvito Home")){
    		mHtml5WebView.setVisibility(View.GONE);
        }else{
        	homeViewed.setVisibility(View.GONE);
        }
        
        //表示するtagは、view(タブ)をクリックしたときに取得できます。
        mCurTag = (String)view.getTag();
        //clickされたViewに対応したマップから取得します。
        tabInfo = mTabMap.get(mCurTag);
        View homeView = tabInfo.getHomeView();
		mHtml5WebView = (HTML5WebView)tabInfo.getView();
		
        if(!tabInfo.getUrl().equals("Valvito Home")){
    		mHtml5WebView.setVisibility(View.VISIBLE);
        }else{
        	homeView.setVisibility(View.VISIBLE);
        }
        // Passes through setUrlBoxText, so during a restore the text is held back until all tabs
        // have reported.
        setUrlBoxText(tabInfo.getUrl());
        
        // 新しく選択したタブを選択状態にする
        controlTabView((FrameLayout)view);
	}
	
	/**
	 * Adds a tab strip entry and its WebView, hiding the previously shown content; returns false
	 * without changes when 8 tabs already exist, and callers then undo their getTabID increment.
	 */
	public boolean addTab(String tabKey,String preTabKey,String url,String referer){
		boolean rc = true;
		
		// At this point 8 tabs are the most allowed; the 9th attempt only shows a toast.
		if(mTabMap.size() >= 8){
			Toast.makeText(this, getString(R.string.tab_limit),
					Toast.LENGTH_LONG).show();
			rc = false;
		}else{
			LinearLayout layout = (LinearLayout) findViewById(R.id.add_tab_area);
	    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    	FrameLayout mainlayout = (FrameLayout)inflater.inflate(R.layout.tab_add,null);
    		// Width comes from adjustTabWidth, so tabs added after a rotation get the width for
    		// the new orientation.
    		int width = adjustTabWidth();
    		LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
    		mainlayout.setLayoutParams(param1);
	        layout.addView(mainlayout);
	        if(mHtml5WebView != null){
	        	mHtml5WebView.setVisibility(View.GONE);
	        	// Cleared before createWebWindow assigns the new tab's WebView.
	        	mHtml5WebView = null;
	        	if(preTabKey != null){
	        		TabInfo preTabInfo = mTabMap.get(preTabKey);
	        		// The previous tab's home view is hidden only when that tab is on the home
	        		// sentinel page.
	        		if((preTabInfo != null) && (preTabInfo.getUrl().equals("Valvito Home"))){
	        			View preView = preTabInfo.getHomeView();
	        			preView.setVisibility(View.GONE);
	        		}
	        	}
	        }
			createWebWindow(tabKey,mainlayout,url,referer);
	        
	        final HorizontalScrollView scroll = (HorizontalScrollView)findViewById(R.id.tab_scroll);
	        // Posted so that the scroll runs after layout has measured the new entry; scrolling at
	        // once would stop short of it.
	        scroll.post(new Runnable() {
	              @Override
	                 public void run() {
	                  // 動的にタブを追加した場合、タブ位置が変わるため、最後尾の位置に再設定
	                 scroll.fullScroll(View.FOCUS_RIGHT);
	              }
	        });
	        // Points WebHistory at the new tab so that back and forward act on it.
	        mWebHistory.setCurrentTab(tabKey, mHtml5WebView);
			setHistoryIcon();
		}
		return rc;
	}
	
	/**
	 * Width of one tab strip entry, taken from the display width read in onCreate: 1080 px
	 * portrait gives (int)(1080 / 3.5) = 308, and 1920 px landscape gives 1920 / 6 = 320.
	 */
	private int adjustTabWidth(){
    	Configuration configure = getResources().getConfiguration();
		int width = 0;
	    if(configure.orientation == Configuration.ORIENTATION_PORTRAIT){
	    	//画面の向きに応じてwidthをかえる
    		width = (int)(mDisplayWidth / 3.5);
	    }else{
	    	width = (int)(mDisplayWidth / 6);
	    }
	    return width;
	}

	/**
	 * Switches tabs, then points history and the back and forward buttons at the newly selected
	 * tab.
	 */
	private OnClickListener mTabClickListener = new OnClickListener(){
			public void onClick(View view) {
				displayTab(view);//表示しているTabのviewを変える
				mWebHistory.setCurrentTab(mCurTag, mHtml5WebView);
				setHistoryIcon();
			}
	    };

	/**
	 * Restyles every tab strip entry so that only current looks selected; every child of
	 * add_tab_area must be a tab_add FrameLayout.
	 */
	private void controlTabView(FrameLayout current){
		controlBackground(current);
		controlCloseIcon(current);
		controlTabText(current);
	}
	
	private void controlBackground(FrameLayout current){
		LinearLayout layout = (LinearLayout) findViewById(R.id.add_tab_area);
		int cnt = layout.getChildCount();
		for(int defaultCnt=0;defaultCnt<cnt;defaultCnt++){
			FrameLayout defaultView = (FrameLayout)layout.getChildAt(defaultCnt);
			defaultView.setBackgroundResource(R.drawable.tab);
		}
        //選択されたタブだけ他と色を変える
		current.setBackgroundDrawable(null);
	}
	/**
	 * Hides every close icon and shows only the selected one, and only when more than one tab
	 * exists, so the last tab cannot be closed from the strip.
	 */
	private void controlCloseIcon(FrameLayout current){
		LinearLayout layout = (LinearLayout) findViewById(R.id.add_tab_area);
		int cnt = layout.getChildCount();
		for(int cnt2=0;cnt2<cnt;cnt2++){
            FrameLayout defaultView = (FrameLayout)layout.getChildAt(cnt2);
            ImageView img = (ImageView)defaultView.findViewById(R.id.tab_close);
            img.setVisibility(View.GONE);
		}
		if(mTabMap.size() != 1){
            ImageView cur_img = (ImageView)current.findViewById(R.id.tab_close);
            cur_img.setVisibility(View.VISIBLE);
		}
	}
	private void controlTabText(FrameLayout current){
		LinearLayout layout = (LinearLayout) findViewById(R.id.add_tab_area);
		int cnt = layout.getChildCount();
		for(int cnt2=0;cnt2<cnt;cnt2++){
            FrameLayout defaultView = (FrameLayout)layout.getChildAt(cnt2);
            TextView text = (TextView)defaultView.findViewById(R.id.title_text);
            text.setTextColor(Color.rgb(220,220,220));
            text.setEllipsize(TruncateAt.END);
		}
        //選択されたタブだけ他と色を変える
        TextView cur_text = (TextView)current.findViewById(R.id.title_text);
        cur_text.setTextColor(Color.rgb(255, 255, 255));
        // A MARQUEE ellipsize scrolls only on a selected TextView; the repeat limit stops it after
        // two passes.
        cur_text.setSelected(true);
        cur_text.setEllipsize(TruncateAt.MARQUEE);
        cur_text.setMarqueeRepeatLimit(2);
	}
	
	/**
	 * Removes the tab whose close icon was tapped and selects its left neighbour, or its right
	 * neighbour when it was first; this runs only with at least two tabs, because controlCloseIcon
	 * hides the icon otherwise.
	 */
	private View.OnClickListener mTabCloseClickListener = new OnClickListener(){
		@Override
			public void onClick(View view) {
				// Walks from the close icon up through its LinearLayout to the tab's FrameLayout,
				// whose tag is the tab key.
				LinearLayout parentView = (LinearLayout)view.getParent();
				FrameLayout grandParent = (FrameLayout)parentView.getParent();
				String tabKey = (String)grandParent.getTag();
				LinearLayout rootView = (LinearLayout)grandParent.getParent();
				rootView.removeView(grandParent);
				
				TabInfo tabInfo = mTabMap.get(tabKey); 
				View removeView = tabInfo.getView();
				FrameLayout parent2 = (FrameLayout) removeView.getParent(); 
				parent2.removeView(removeView);
				((HTML5WebView) removeView).destroy();
				
				View removeHome = tabInfo.getHomeView();
				if(removeHome != null){
					parent2 = (FrameLayout) removeHome.getParent(); 
					parent2.removeView(removeHome);
				}
				
				// The keys are copied before removal, so the neighbour index below is read from
				// the old order.
				ArrayList<String> keyList = new ArrayList<String>();
				Set<String> collection = mTabMap.keySet();
				for (String key : collection) {
					keyList.add(key);
				}
				
				int position = 0;
				// Finds the closed tab's index in insertion order; for keys 001, 002, 003, closing
				// 002 gives position 1 and selects 001, and closing 001 gives position 0 and
				// selects 002.
				for (String key : collection) {
					if(key.equals(grandParent.getTag())){
						break;
					}
					position++;
				}
				
				if(position != 0){
					mCurTag = keyList.get(position-1);
				}else{
					mCurTag = keyList.get(position + 1);
				}
				// Read before the closed entry is removed from the map.
				tabInfo = mTabMap.get(mCurTag);
				mTabMap.remove(tabKey);
				adjustTabWidth();
				
				// ページ情報を取得し、UrlTextを更新する
				String url = tabInfo.getUrl();
				
		    	mHtml5WebView = (HTML5WebView)tabInfo.getView();
				
				if(url.equals("Valvito Home")){
					View currentHomeView = tabInfo.getHomeView();
			    	currentHomeView.setVisibility(View.VISIBLE);
				}else{
			    	mHtml5WebView.setVisibility(View.VISIBLE);
				}
				setUrlBoxText(tabInfo.getUrl());

				ImageView iconView = tabInfo.getIconView();
				// Climbs from the icon view up to the tab strip FrameLayout, the same nesting that
				// the close icon uses.
				LinearLayout parent = (LinearLayout)iconView.getParent();
				LinearLayout grand = (LinearLayout)parent.getParent();
				FrameLayout root = (FrameLayout)grand.getParent();
				// 新しく選択したタブを選択状態にする
				controlCloseIcon(root);
				controlBackground(root);
				
				mWebHistory.setCurrentTab(mCurTag, mHtml5WebView);
				setHistoryIcon();
				
			}
	    };
	    
	/**
	 * Builds the long-press menu for a page from the WebView's hit test: link items for anchors,
	 * image items for images, and back, forward and capture for any known hit type.
	 */
	private View.OnCreateContextMenuListener mWebContextMenuListener = new OnCreateContextMenuListener(){
		private ContextMenu mLongClickMenu;
		 
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
			mLongClickMenu = menu;
			// The hit test always reads the selected tab's WebView, which is the one that was
			// long-pressed.
			WebView.HitTestResult hr = mHtml5WebView.getHitTestResult();
			final String str = hr.getExtra();
			int type = hr.getType();

			if(type != WebView.HitTestResult.UNKNOWN_TYPE){
				if(type == WebView.HitTestResult.EDIT_TEXT_TYPE){
					final ClipboardManager cm = (ClipboardManager) mContext
							.getSystemService(Context.CLIPBOARD_SERVICE);
					final CharSequence cs = cm.getText();
					menu.setHeaderTitle(mContext.getString(R.string.text_edit));
					
					if (!TextUtils.isEmpty(str)) {
						MenuItem item = menu.add(Menu.NONE, 300, Menu.NONE, mContext.getString(R.string.paste));
						item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								String urlStr = cs.toString();
								return true;
							}
						});
					}
					if (!TextUtils.isEmpty(cs)) {
						MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "");
						item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								String urlStr = cs.toString();
								return true;
							}
						});
					}
				}else if (!TextUtils.isEmpty(str)) {
					final Uri uri = Uri.parse(str);
					if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
						menu.setHeaderTitle(mContext.getString(R.string.link) + str);
						// Opens the link in a new tab with the current tab's referer; if addTab
						// refuses, the id counter and mCurTag are rolled back.
						MenuItem item = menu.add(Menu.NONE, Define.MENU_NEW_TAB, Menu.NONE, mContext.getString(R.string.open_new_tab));
						item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem curItem) {
								String preTagId = mCurTag;
								mCurTag = getTabID();
								boolean rc = addTab(mCurTag,preTagId,str,mTabMap.get(preTagId).getReferer());
								if(rc == false){
									mTabID--;
									mCurTag = preTagId;
								}else{
									mHttpApi.setmEventId("A7");
									goBrowsing(str);
								}
								return true;
							}
						});
						
						final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						item = menu.add(Menu.NONE, Define.MENU_NEW_BROWSER, Menu.NONE, mContext.getString(R.string.open_other_browser));
						// ImplicitIntentClick replaces the implicit target, so this item opens
						// IntentBrowserActivity with the link.
						item.setOnMenuItemClickListener(new ImplicitIntentClick());
						item.setIntent(intent);
						item = menu.add(Menu.NONE, 200, Menu.NONE,mContext.getString(R.string.link_copy));
						item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								ClipboardManager cm = (ClipboardManager) mContext
										.getSystemService(Context.CLIPBOARD_SERVICE);
								cm.setText(str);
								return true;
							}
						});
					}
					if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
						menu.setHeaderTitle(mContext.getString(R.string.image_link) + str);
						final SrcImageAnchorClick etcBrowser = new SrcImageAnchorClick(true);
						
						// requestFocusNodeHref answers asynchronously; the handler writes the link
						// URL into etcBrowser when it arrives, and until then that item does
						// nothing.
						final Handler handler = new Handler()  
			            {  
			                public void handleMessage(Message msg)  
			                {  
			                    String url=msg.getData().getString("url");  
			                    etcBrowser.url =url;
			                }  
			            };  
			            mHtml5WebView.requestFocusNodeHref(handler.obtainMessage());  

						menu.add(Menu.NONE, Menu.NONE, Menu.NONE, mContext.getString(R.string.link_other_browser)).setOnMenuItemClickListener(etcBrowser);
						
						// The save-image item is added only on Gingerbread and later.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
							// 画像保存
							menu.add(Menu.NONE, Menu.NONE, Menu.NONE, mContext.getString(R.string.save_image))
									.setOnMenuItemClickListener(new ImageDownloader(mContext, str, null));
						}
						// 画像を開く
						menu.add(Menu.NONE, Menu.NONE, Menu.NONE, mContext.getString(R.string.open_image))
								.setOnMenuItemClickListener(new OpenLoadClick(str));
					}
				}
				menu.add(Menu.NONE, 901, Menu.NONE, mContext.getString(R.string.back))
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								// Goes through mWebViewActivity, which onResume sets.
								mWebViewActivity.goBack();
								return true;
							}
						});
				menu.add(Menu.NONE, 902, Menu.NONE, mContext.getString(R.string.forward))
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								mWebViewActivity.goForward();
								return true;
							}
						});
				menu.add(Menu.NONE, 903, Menu.NONE, mContext.getString(R.string.capture))
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								capture();
								return true;
							}
						});
			}
		}
	};
	
	/**
	 * Takes the intent attached to the menu item and sends it to IntentBrowserActivity in a new
	 * task, keeping its action and data.
	 */
	private class ImplicitIntentClick implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
		    Intent intent = item.getIntent();
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(mContext.getApplicationContext(), IntentBrowserActivity.class);
		    mContext.startActivity(intent);
			return true;
		}
	}
	
	/**
	 * Loads the given URL in the current tab through loadURL, bypassing goBrowsing, so WebHistory
	 * is not updated.
	 */
	private class OpenLoadClick implements MenuItem.OnMenuItemClickListener {
		private String url;
		public OpenLoadClick(String url) {
			this.url = url;
		}
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			loadURL(url);
			return true;
		}
	}
	
	/**
	 * Opens url in IntentBrowserActivity; it does nothing while url is still null, and any
	 * exception from parsing or starting the activity is swallowed.
	 */
	private class SrcImageAnchorClick implements MenuItem.OnMenuItemClickListener {
		public String url;
		public boolean isEtcBrowser;
		public SrcImageAnchorClick(boolean isEtcBrowser) {
			this.isEtcBrowser = isEtcBrowser;
		}
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if(this.url != null){
				try{
					Uri uri = Uri.parse(url);
					if(uri != null){
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						intent.setClass(mContext.getApplicationContext(), IntentBrowserActivity.class);
						mContext.startActivity(intent);
					}
				}catch(Exception e){
				}
			}
			return true;
		}
	}

	/**
	 * Wires the bar buttons, the new-tab button and the URL box; it must run after setParts has
	 * bound the views.
	 */
	private void setListeners(){
		ImageView button = (ImageView)findViewById(R.id.new_tab);
	    button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
				String url = pref.getString("homepage", "Valvito Home");
				String preTagId = mCurTag;
				// Takes a new id first; on refusal it is handed back with mTabID-- so that ids
				// stay consecutive.
				mCurTag = getTabID();
				boolean rc = addTab(mCurTag,preTagId,url,null);
				if(rc == false){
					mTabID--;
					mCurTag = preTagId;
				}else{
					mHttpApi.setmEventId("A7");
					// addTab already set the current tab in history; it is set again here before
					// navigating.
					mWebHistory.setCurrentTab(mCurTag, mHtml5WebView);
					goBrowsing(url);
				}
			}
	    });
		mCloseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mHomepage != null){
					mHomepage.stopNews();
				}
				// false: the tabs are saved only if the startup setting is continue.
				storeTabView(false);// TabViewの情報をDBに保存する
			    if (mWebHistory != null) {
			    	mWebHistory.finalize();
			    }
				finish();
			}
		});
		mMaxBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) { 
				if(mHomepage != null){
					mHomepage.stopNews();
				}
				//Maximizeボタン押下
				//ブラウザを最小化状態にして、メインアクティビティは消す。
				SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
		        Editor edit = pref.edit();
			    // Marks the next launch as a return from the minimised window, which getUrl turns
			    // into a G0 restore of last_url.
			    edit.putBoolean("minmax_flg", true);
			    String url = mUriEditText.getText().toString();
			    edit.putString("last_url", url);
			    edit.commit();
				
				final Intent intent = getIntent();
				final Intent Serviceintent = new Intent(mContext, MainService.class);
				Serviceintent.setAction("info.valvito.webbrowser.ACTION_SHOW_WINDOW");
			 	Serviceintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 	// The original launch intent is passed to MainService so it can be reused when the
			 	// service shows its window.
			 	Serviceintent.putExtra("intent_data", intent);
			 	mContext.startService(Serviceintent);

			 	// true forces the tabs to be saved whatever the startup setting, so the restore
			 	// after maximising finds them.
			 	storeTabView(true);
			    if (mWebHistory != null) {
			    	mWebHistory.finalize();
			    }
				finish();
			}
		});
	    
	    mMenuBtn.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) { 
	            showSettingMenu(v);
	        }
	    });
		mBackBtn.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            goBack();
	        }
		});
	    mForwardBtn.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) { 
	            goForward();
	        }
	    });
	    mHomeBtn.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
	            String str = pref.getString("homepage", "Valvito Home");
	            mHttpApi.setmEventId("A5");
	            if (!TextUtils.isEmpty(str)) {
	                goBrowsing(str);
	            } else {
	                goBrowsing("Valvito Home");
	            }
	        }
	    });

	    mReloadBtn.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            String strUrl = mUriEditText.getText().toString();
	            // While a page loads, the same button stops it; otherwise it reloads the URL box
	            // text through goBrowsing, which adds a history entry.
	            if (ismIsLoading()) {
	                if (!TextUtils.isEmpty(strUrl)) {
	                    mHtml5WebView.stopLoading();
	                }
	            } else {
	                if (!TextUtils.isEmpty(strUrl)) {
	                	mHttpApi.setmEventId("E3");
	                    goBrowsing(strUrl);
	                }
	            }
	        }
	    });

		mUriEditText.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			// Captured when the menu is built, so every item acts on the URL box text at that
			// moment.
			private String strUrl;
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
											ContextMenuInfo menuInfo) {
				strUrl = mUriEditText.getText().toString();
	            // Drops the default edit-text items so that only the items below appear.
	            menu.clear();
				
				final ClipboardManager cm = (ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE);
				final CharSequence cs = cm.getText();
				
				if (!TextUtils.isEmpty(cs)) {
					MenuItem item = menu.add(Menu.NONE, Define.URI_EDITBOX_PASTE, Menu.NONE, mContext.getText(R.string.paste));
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							String urlStr = cs.toString();
							setUrlBoxText(urlStr);
							mHtml5WebView.requestFocus();
							return true;
						}
					});
				}

				if (!TextUtils.isEmpty(strUrl)) {
					MenuItem item = menu.add(Menu.NONE, Define.URI_EDITBOX_SELECT_ALL, Menu.NONE, mContext.getText(R.string.all_select));
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							mUriEditText.requestFocus();
							mUriEditText.selectAll();
							return true;
						}
					});

					// Copying a selection is offered only when the box has focus and text is
					// selected.
					if(mUriEditText.hasSelection() && mUriEditText.hasFocus()){
						//選択範囲コピー
						item = menu.add(Menu.NONE, Define.URI_EDITBOX_COPY, Menu.NONE, mContext.getText(R.string.selected_range_copy));
						item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
					            int start = mUriEditText.getSelectionStart();
					            int end = mUriEditText.getSelectionEnd();
					            CharSequence seltext = mUriEditText.getText().subSequence(start, end);
					            if (seltext != null) {
					                ClipboardManager clipboard = (ClipboardManager) 
						            		mContext.getSystemService(Context.CLIPBOARD_SERVICE);
					                clipboard.setText(seltext);
					            }
								return true;
							}
						});
					}
					
				    //コピー
					item = menu.add(Menu.NONE, Define.URI_COPY_URL, Menu.NONE, mContext.getText(R.string.url_copy));
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							ClipboardManager cm = (ClipboardManager) mContext
									.getSystemService(Context.CLIPBOARD_SERVICE);
							cm.setText(strUrl);
							return true;
						}
					});
					// Bookmarking and setting the homepage are offered only for text that
					// AppUtil.checkUrl accepts as a URL.
					if(AppUtil.checkUrl(strUrl)){
						//ブックマークに登録する
						item = menu.add(Menu.NONE, 500, Menu.NONE, mContext.getText(R.string.add_bookmark));
						item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								Intent intent_bm = new Intent(mContext, BookmarkActivity.class);
								intent_bm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent_bm.putExtra("name", mWebViewActivity.mWebTitle);
								intent_bm.putExtra("url", mWebViewActivity.mUriEditText.getText().toString());
                                mContext.startActivity(intent_bm);
								return true;
							}
						});
						
						//ホームページに設定する
						item = menu.add(Menu.NONE, 600, Menu.NONE, mContext.getText(R.string.set_hp));
						item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
						        Editor edit = pref.edit();
							    edit.putString("homepage", strUrl);
							    //commit()を忘れない
							    edit.commit();
								return true;
							}
						});
					}
					
					// 別ブラウザで開く
					item = menu.add(Menu.NONE, Define.MENU_NEW_BROWSER, Menu.NONE, mContext.getText(R.string.other_browser));
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							launchOtherBrowser(strUrl);
							return true;
						}
					});

					item = menu.add(Menu.NONE, Define.MENU_SHARE, Menu.NONE, mContext.getText(R.string.url_share));
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							launchShareApp(strUrl);
							return true;
						}
					});

					//Mocashamoメモ
					item = menu.add(Menu.NONE, 100000, Menu.NONE, getString(R.string.launch_memo));
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							launchValvitoMemo(strUrl);
							return true;
						}
					});
				}
			}
		});

	    mUriEditText.setOnEditorActionListener(new OnEditorActionListener() {
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	boolean exeFlg = false;
	            // Handles only Enter key events: the navigation runs on key-up, but both down and
	            // up return true so that the key-down is consumed too; a null event, such as an
	            // IME action button, returns false.
	            if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
	                if (event.getAction() == KeyEvent.ACTION_UP) {
	                    String str = mUriEditText.getText().toString();
	                    mHttpApi.setmEventId("A1");
	                    goBrowsing(str);
	                    if (mUriEditText.getWindowToken() != null) {
	                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                        imm.hideSoftInputFromWindow(mUriEditText.getWindowToken(),
	                                InputMethodManager.HIDE_NOT_ALWAYS);
	                    }
	                    // Focus goes back to the page after the keyboard is hidden.
	                    mHtml5WebView.requestFocus();
	                }
	                exeFlg = true;
	            }
	            return exeFlg;
	        }
	    });

	    mUriEditText.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View view) {
	        }
	    });
	    
	    mUriEditText.setSelectAllOnFocus(true);
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	        // The action mode callback below empties its menu, so selecting text in the URL box
	        // shows no selection toolbar items.
	        mUriEditText.setTextIsSelectable(false);
		    mUriEditText.setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {
	    		@Override
	    		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    			return false;
	    		}
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					menu.clear();
					return true;
				}
				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					menu.clear();
					return true;
				}
			});	
	    }
	}

    // 別ブラウザで開く
    private void launchOtherBrowser(String url){
	    // Uses an implicit VIEW intent, so the system picks the handling app.
	    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    startActivity(intent);
    }
    
    // アプリを利用して共有する
    private void launchShareApp(String str){
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT,str);
	    startActivity(intent);
    }
    
    //Mocashamoメモを立ち上げる
    private void launchValvitoMemo(String item){
    	String id = "info.valvito.memo";
    	try {
    		// Used only as an installed check: NameNotFoundException means the app is missing.
    		getPackageManager().getApplicationInfo(id, PackageManager.GET_META_DATA);
    	} catch (NameNotFoundException e1) {
    		//インストールされていないので、マーケットに遷移する。
    		final Intent i = new Intent(Intent.ACTION_VIEW,
    				Uri.parse("market://details?id=" +id));
    		// Sends the user to the app's store page instead and returns without launching.
    		startActivity(i);
    		return;
    	}
    	Intent intent = new Intent();
    	// Starts the installed app's MainActivity with the URL in its "text" extra.
    	intent.setClassName(id, id + ".MainActivity");
    	intent.putExtra("text",item);
    	startActivity(intent);
    }
    
	//音声検索
	public void launchSpeech() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Request code 9999 is what onActivityResult matches to show the result dialog.
		mWebViewActivity.startActivityForResult(intent, 9999);
	}
	
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Cancelled or failed recognition returns a result other than RESULT_OK and is ignored.
		if(reqCode==9999 && resultCode== RESULT_OK){
			ArrayList<String> list = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			showSpeechResultDialog(list);
		}
	}
    
    /**
     * Lists the recognised phrases; choosing one closes the dialog and hands the phrase to
     * mHomepage.search, so a Homepage must already have been built by goBrowsing.
     */
    private void showSpeechResultDialog(final ArrayList list){
		 Context context = new ContextThemeWrapper(this, R.style.my_theme);
		 
		 ListView view = new ListView(this);
		 view.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, list));
		 view.setScrollingCacheEnabled(false);
		 view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		  	@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		   		String select = (String) list.get(position);
		   		mSelectDialog.dismiss();
		   		mHomepage.search(select);
		  	}
		 });
		 mSelectDialog = new AlertDialog.Builder(this, R.style.my_theme)
		  	.setIcon(R.drawable.ic_menu_notifications)
		  	.setTitle(R.string.homepage_speech_result)
		  	.setNegativeButton(R.string.cancel,null)
		  	.setView(view).create();
		 
		 mSelectDialog.show();
	}

	/**
	*タブの情報を保存
	*/
	public void storeTabView(boolean changed){
		// Writes the tabs only when the startup setting is continue or changed is true, replacing
		// every row of tabtable.
		SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
		String startup = pref.getString("startup_hp", "continue");
		if(startup.equals("continue") || changed == true){
	    	SQLiteDatabase db = mHelper.getWritableDatabase();
			db.delete("tabtable", null, null);
			
		    // Rows are numbered 1, 2, 3 in map order, which is the tab strip order, so
		    // restoreTabView's order-by-number rebuilds the same sequence.
		    Set<String> collection = mTabMap.keySet();  
		    int i = 1;
		    for (String key : collection) {
			  	TabInfo tabInfo = mTabMap.get(key);
			  	ContentValues values = new ContentValues();
			  	values.put("tabid", key);
			  	String url = tabInfo.getUrl();
			  	values.put("url",url);
			  	String referer = tabInfo.getReferer();
			  	// The referer is stored only when it differs from the URL; otherwise the column
			  	// stays null.
			  	if(!url.equals(referer)){
			  		values.put("referer", tabInfo.getReferer());
			  	}
			    String curTag = (String)mHtml5WebView.getTag();
			    String tag = (String)tabInfo.getView().getTag();
			  	// flag 1 marks the selected tab, found by comparing each view's tag with the tag
			  	// of mHtml5WebView.
			  	if(curTag.equals(tag)){
			  		values.put("flag",1);
			  	}
			  	values.put("number",i++);
			  	db.insert("tabtable", null, values);
		    }
			db.close();
		}
	}
	 
	/**
	*保存してあるタブの情報を復元
	*/
	private void restoreTabView(String lastUrl,boolean restore) {
		// Position of the selected tab among the restored rows; it is used to scroll the strip
		// back to it.
		int idx = 0;
		SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
		String startup = pref.getString("startup_hp", "continue");
		
	    SQLiteDatabase db = mHelper.getWritableDatabase();
		String query = "select * from tabtable order by number";
		Cursor c = db.rawQuery(query,null);
		int rowcount = c.getCount();
		boolean flag = false;
		// Restores when saved rows exist and the startup setting is continue, when returning from
		// the minimised window (G0), or when a "back" extra asked for it; a tab already selected
		// cancels all of these.
		if((rowcount != 0) && startup.equals("continue")){
			flag = true;
		}
		if(mHttpApi.getmEventId().equals("G0")){
			flag = true;
		}
		if(restore == true){
			flag = true;
		}
		if(!mCurTag.equals("")){
			flag = false;
		}
		if(flag == true){
			mRestoreFlag = true;
			String preTagId = null;
			String id,url,referer;
			c.moveToFirst();
			int tabid = 1;
			for(int i=0;i<rowcount;i++){
				// Columns are read by position: 1 tab id, 2 url, 3 referer, 5 selected flag.
				id = c.getString(1);
				url = c.getString(2);
				referer = c.getString(3);
				int cur = c.getInt(5);
				// With a launch URL (A2) no saved tab is selected, because the new tab for that
				// URL becomes the current one.
				if((cur == 1) && !mHttpApi.getmEventId().equals("A2")){
					mCurTag = id;
					idx = i;
				}
				addTab(id,preTagId,url,referer);
				preTagId = id;
				// Keeps the largest saved id so that getTabID continues after it; saved ids 003
				// and 007 give mTabID 7 and a next id of 008.
				if(tabid <= Integer.parseInt(id)){
					tabid = Integer.parseInt(id);
				}
				goBrowsing(url);
				c.moveToNext();
			}
			c.close();
			db.close();
			// Taken only after the loop, because addTab does not touch mTabID.
			mTabID = tabid;
			TabInfo tabInfo = mTabMap.get(mCurTag);
			if(tabInfo != null){
				// The URL that setUrlBoxText writes once every restored tab has reported.
				mDefaultUrl = tabInfo.getUrl();
				ImageView iconView = tabInfo.getIconView();
				LinearLayout parent = (LinearLayout)iconView.getParent();
				LinearLayout grand = (LinearLayout)parent.getParent();
				FrameLayout root = (FrameLayout)grand.getParent();
				displayTab(root);
				mWebHistory.setCurrentTab(mCurTag, mHtml5WebView);
				setHistoryIcon();
			}
			// The launch URL gets a tab of its own after the restored ones; if the limit refuses
			// it, the id and selection are rolled back.
			if(mHttpApi.getmEventId().equals("A2")){
				String preTagId2 = mCurTag;
				mCurTag = getTabID();
				boolean rc = addTab(mCurTag,preTagId2,lastUrl,null);
				if(rc == false){
					mTabID--;
					mCurTag = preTagId2;
				}else{
					mA2SuccessFlag = true;
					goBrowsing(lastUrl);
				}
			}else{
				// The scroll offset is index times the tab width; in portrait at 1080 px wide, the
				// third tab (index 2) gives 2 × 308 = 616 px.
				final int width = adjustTabWidth();
				final int index = idx;
				
		        final HorizontalScrollView scroll = (HorizontalScrollView)findViewById(R.id.tab_scroll);
		        scroll.post(new Runnable() {
		              @Override
		                 public void run() {
		                  // 選択中だったタブの位置までスクロールする
		                 scroll.scrollTo(width * index, 0);
		              }
		        });
			}
		}else{
			// Nothing to restore: one fresh tab opens on the start URL.
			mCurTag = getTabID();
			addTab(mCurTag,null,lastUrl,null);
			goBrowsing(lastUrl);
			c.close();
			db.close();
		}
	}
	
	/**
	 * Logs every tab's key, URL, referer and views in map order.
	 */
	private void dumpTabInfo(){
		Log.d("WebViewActivity","--------------dump tab start---------------");
		Set<String> collection = mTabMap.keySet();
		for (String key : collection) {
			TabInfo tabInfo = mTabMap.get(key);
			Log.d("WebViewActivity","key = " + key);
			Log.d("WebViewActivity","url = " + tabInfo.getUrl());
			Log.d("WebViewActivity","referer = " + tabInfo.getReferer());
			Log.d("WebViewActivity","view = " + tabInfo.getView());
			Log.d("WebViewActivity","icon view = " + tabInfo.getIconView());
			Log.d("WebViewActivity","title view = " + tabInfo.getTitleView());
			Log.d("WebViewActivity","--------------");
		}
		Log.d("WebViewActivity","--------------dump tab end---------------");
	}
	
	/**
	 * Hands out the next tab key as a zero-padded three-digit string: 7 gives "007", 42 gives
	 * "042" and 999 gives "999"; the step after 999 wraps to 1 and returns "001".
	 */
	public String getTabID(){
		String id = "001";
		mTabID++;
		if(mTabID == 1000){
			mTabID = 1;
			id = "001";
		}else{
			String tabID = String.valueOf(mTabID);
			int len = tabID.length();
			switch(len){
			case 1:
				id = "00"+ tabID;
				break;
			case 2:
				id = "0" + tabID;
				break;
			case 3:
				id = tabID;
				break;
			}
		}
		return id;
	}
	
	/**
	* 表示中の画面のキャプチャを撮り、ダイアログに表示する。
	*/
	public void capture(){
		// Captures the whole root layout, tab strip and bar included, not just the page.
		final FrameLayout view = (FrameLayout)findViewById(R.id.root);
		
		view.setDrawingCacheEnabled(true);
		// The bitmap is copied before the drawing cache is disabled, because disabling the cache
		// frees the bitmap it returned.
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);
		
		CaptureViewDialog dialog = new CaptureViewDialog(mContext);
		dialog.showAuto(bitmap);
	}
	
    public boolean onCreateOptionsMenu(Menu menu) {
    	return true;
    }
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (mHtml5WebView != null) {
            // Only the selected tab's WebView state goes into the bundle.
            mHtml5WebView.saveState(outState);
        }
    }

    public void onStop() {
        super.onStop();
        
        if (mHtml5WebView != null) {
            mHtml5WebView.stopLoading();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back first closes a fullscreen custom view, then steps back in history.
            if (mHtml5WebView.inCustomView()) {
                mHtml5WebView.hideCustomView();
                return true;
            }
            else if (goBack()) {
                // When goBack handled the key, super is skipped so that the default back handling
                // does not run; at the first history entry goBack returns false and super runs.
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
 
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }
    
    @Override
    public void finish() { 
	    // Every view is detached from the window before the activity finishes.
	    ViewGroup view = (ViewGroup) getWindow().getDecorView(); 
	    view.removeAllViews(); 
	    super.finish(); 
	}
	public void changeGradViewColor(){
		SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
		// Default gradient colours; the hex strings can exceed Integer.MAX_VALUE, so they are
		// parsed as long and narrowed to keep the same bit pattern.
		int color01 = (int)Long.parseLong("8000acff", 16);
		int color02 = (int)Long.parseLong("d000007f", 16);
		// Colours saved under focus01 and focus02 replace the defaults.
		color01 = pref.getInt("focus01", color01);
		color02 = pref.getInt("focus02", color02);
	    GradientDrawable gd = new GradientDrawable(Orientation.LEFT_RIGHT,new int[]{color01,color02});
	    gd.setCornerRadius(0.0f);
	    mTopBar.setBackgroundDrawable(gd);
	}
	public void hideCustomView() {
		/* dummy 今はなにもしない。 */
    }
	protected void setParts(){
		mProgressBar      = (ProgressBar)findViewById(R.id.bar);
		mTopBar         = (RelativeLayout)findViewById(R.id.base_layout);
		mCloseBtn       = (Button)findViewById(R.id.close_button);
		mMenuBtn           = (Button)findViewById(R.id.setting_button);
		mMiniBtn           = (Button)findViewById(R.id.minimization_button);
		// The minimise button and the resize image are hidden on this screen.
		mMiniBtn.setVisibility(View.GONE);
		mMaxBtn          = (Button)findViewById(R.id.maximization_button);
		mResizeBtn          = (ImageView)findViewById(R.id.scale_image);
		mResizeBtn.setVisibility(View.GONE);
		mBackBtn           = (Button)findViewById(R.id.back_button);
		mForwardBtn           = (Button)findViewById(R.id.forward_button);
		mHomeBtn           = (Button)findViewById(R.id.home_button);
	    mReloadBtn           = (Button)findViewById(R.id.reload_button);
	    mUriEditText           = (EditText)findViewById(R.id.url_edit);
	    mWebImageView           = (ImageView)findViewById(R.id.icon_image);
	    mWebTitleView           = (TextView)findViewById(R.id.title_text);
	    mProgressCircle           = (ProgressBar)findViewById(R.id.loading_progress);
		mBackground = (ImageView)findViewById(R.id.background);
		Theme.setTheme(true, mContext, mCloseBtn, mMiniBtn, mMaxBtn,
				mMenuBtn, mHomeBtn, mForwardBtn, mBackBtn,mResizeBtn,
				mBackground);
	    // Back and forward stay hidden until setHistoryIcon finds history to move through.
	    mBackBtn.setVisibility(View.INVISIBLE);
	    mForwardBtn.setVisibility(View.INVISIBLE);
	}
	private void showSettingMenu(View view){
		SettingMenuDialog settingMenu = new SettingMenuDialog(mContext,false,this,null);
		settingMenu.showAuto(view);
	}
	
    public void loadURL(String str){
		// A null URL goes to stopPage instead of loading.
		if (str == null) {
			stopPage(false);
		} else {
			mHtml5WebView.loadUrl(str);
		}
    }
    private void stopPage(boolean flag) {
    }

    public void goBrowsing(String str){
		// Back and forward set mBackForwardFlag before calling here, so that the move is not
		// recorded as a new history entry; the flag is cleared after one use.
		if(mBackForwardFlag==true){
			mBackForwardFlag = false;
		}else{
			mWebHistory.add(str);
		}
		setHistoryIcon();
		if (str.equals("Valvito Home")) {
	        //Homeビュー
			FrameLayout layout = (FrameLayout) findViewById(R.id.web_area);
	        mHtml5WebView.setVisibility(View.GONE);
			// Stops news loading only when the old Homepage belongs to this tab, because its view
			// is about to be replaced.
			if (mHomepage != null && mHomepage.getView() == mTabMap.get(mHtml5WebView.getTag()).getHomeView()) {
				mHomepage.stopNews(); // このタブの前のホームビューは外すので、そのニュース取得も止める
			}
			// A fresh Homepage is built on every visit to the home page.
			mHomepage = new Homepage(this,mHtml5WebView,this,null);
			mHomepageView = mHomepage.getView();
			layout.addView(mHomepageView);
			
			String tabKey = (String)mHtml5WebView.getTag();
	    	//tabKeyからTabInfoを取得し、homeレイアウトを設定する
			TabInfo tabInfo = mTabMap.get(tabKey);
			// タブのホームビューは一つ
			layout.removeView(tabInfo.getHomeView());
			tabInfo.setHomeView(mHomepageView);
			
			tabInfo.setUrl(str);
			mHomepageFlag = true;
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            setWebIcon(tabInfo,b);
            setWebTitle(tabInfo,"Valvito Home");
            setUrlBoxText(tabInfo.getUrl());
	        tabInfo.getProgressBar().setVisibility(View.GONE);
		} else if (AppUtil.checkMarketUrl(str)){
			final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
			try {
				// Market links open in another app; with no app to handle them, the exception is
				// swallowed and nothing loads.
				mContext.startActivity(i);
		    } catch (ActivityNotFoundException e) {
		    	//マーケットのアプリがないとき
		    }
		} else {
	        // Leaving the home page sets the tab's clear flag.
	        if(mHomepageFlag == true){
				mTabMap.get(mHtml5WebView.getTag()).setClearFlag(true);
	        }
	        mHomepageFlag = false;
	        mHomepageView = mTabMap.get(mHtml5WebView.getTag()).getHomeView(); // 表示中のタブのホームビュー
	        if(mHomepageView != null){
		        mHomepageView.setVisibility(View.GONE);
	        }
	        mHtml5WebView.setVisibility(View.VISIBLE);
			// Empty input only sets the event id to C0 and loads nothing; text that
			// AppUtil.checkUrl accepts loads directly, and anything else becomes a search.
			if (TextUtils.isEmpty(str)) {
				mHttpApi.setmEventId("C0");
			} else if (AppUtil.checkUrl(str)) {
				loadURL(str);
			} else {
				loadUrlBySearch(str);
			}
		}
	}

	public void loadUrlBySearch(String str){
		// A launch-URL event id (A2) is kept; other navigations become A6.
		if(!mHttpApi.getmEventId().equals("A2")){
			mHttpApi.setmEventId("A6");
		}
		
		if (str != null) {
			Uri.Builder builder = new Uri.Builder(); 
			SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
			// The search_engine preference picks the host and query key; the Japanese locale gets
			// a different host for the second engine.
			String search = pref.getString("search_engine", "google");
			if(search.equals("google")){
				builder.scheme("https"); 
				builder.authority("www.google.co.jp");
				builder.path("/search"); 
				builder.appendQueryParameter("q",str); 
			}else if(search.equals("yahoo")){
				if (Locale.JAPAN.equals(Locale.getDefault())){
					builder.scheme("http"); 
					builder.authority("search.yahoo.co.jp");
					builder.path("/search");
					builder.appendQueryParameter("p", str);
				}else{
					builder.scheme("https"); 
					builder.authority("search.yahoo.com");
					builder.path("/search");
					builder.appendQueryParameter("p", str);
				}
			}else if(search.equals("bing")){
				builder.scheme("https"); 
				builder.authority("www.bing.com");
				builder.path("/search"); 
				builder.appendQueryParameter("q",str); 
			}
			// Kept as mDefaultUrl so that a restore in progress shows the search URL in the URL
			// box.
			mDefaultUrl = builder.build().toString();
			loadURL(builder.build().toString());
		}
	}
	
    public void goForward(){
    	// ページ読み込み中に戻るボタン・進むボタンが押された場合、読み込み停止を行う
    	if (ismIsLoading()) {
    		stopPage(false);
    	}else{
    		mHttpApi.setmEventId("E2");
    		String url = mWebHistory.forward();
    		// When WebHistory returns null, the move falls back to the WebView's own forward
    		// history.
    		if(url == null){
    			mHtml5WebView.goForward();
    			setHistoryIcon();
    		}else{
    			mBackForwardFlag = true;
    			goBrowsing(url);
    		}
        }
    }

    /**
     * Returns false only when not loading and already at the first history entry; onKeyDown then
     * lets the system handle back.
     */
    public boolean goBack(){
    	// ページ読み込み中に戻るボタン・進むボタンが押された場合、読み込み停止を行う
    	if (ismIsLoading()) {
    		stopPage(false);
    	}else if (mWebHistory.isFirst()) {
    		// 戻り先がない
    		return false;
    	}else{
    		mHttpApi.setmEventId("E1");
    		String url = mWebHistory.back();
    		// When WebHistory returns null, the move falls back to the WebView's own back history.
    		if(url == null){
    			mHtml5WebView.goBack();
    			setHistoryIcon();
    		}else{
    			mBackForwardFlag = true;
    			goBrowsing(url);
    		}
        }
    	return true;
    }

	public boolean ismIsLoading() {
		return mIsLoading;
	}

	public void setmIsLoading(boolean mIsLoading) {
		this.mIsLoading = mIsLoading;
	}

	/**
	 * A null icon is ignored; otherwise the icon is cached, shown on the tab and, when a Homepage
	 * exists and the tab is not on the home page, saved for the tab's URL.
	 */
	public void setWebIcon(TabInfo tabInfo,Bitmap icon){
		if(icon != null){
			mWebIcon = icon;
			if(tabInfo != null){
		    	ImageView imageView = tabInfo.getIconView();
		    	imageView.setImageBitmap(icon);
			}
			if((mHomepage != null) && (!tabInfo.getUrl().equals("Valvito Home"))){
				mHomepage.saveIcon(tabInfo.getUrl(),icon);
			}
		}
	}
	
	/**
	 * Back is visible unless history is at its first entry, and forward unless it is at its last.
	 */
	public void setHistoryIcon(){
		mBackBtn.setVisibility(View.INVISIBLE);
		mForwardBtn.setVisibility(View.INVISIBLE);
		boolean first = mWebHistory.isFirst();
		if(!first){
			mBackBtn.setVisibility(View.VISIBLE);
		}
		boolean last = mWebHistory.isLast();
		if(!last){
			mForwardBtn.setVisibility(View.VISIBLE);
		}
	}
	
	public void setWebTitle(TabInfo tabInf,String title){
		// A null title is shown as an empty string.
		if(title == null){
			title = "";
		}
		mWebTitle = title;
		if(tabInf != null){
			TextView textView = tabInf.getTitleView();
			textView.setText(title);
		}
	}
    
    /**
     * Returns the URL unchanged, and null for null.
     */
    public String toDisplayUrlFromInternalUrl(String url){
    	if(url==null){
    		return null;
    	}
		return url;
	}
    
    public void setUrlBoxText(String url){
    	if(mRestoreFlag == true){
    		// The successfully added launch-URL tab adds one extra count, and only once.
    		if(mHttpApi.getmEventId().equals("A2") && mA2SuccessFlag){
    			mRestoreCount++;
    			mA2SuccessFlag = false;
    		}
    		// 復元中は全タブ分の呼び出しが終わってから選択中タブのURLを表示する
    		if(mRestoreCount++ == mTabMap.size()){
    			
    			mUriEditText.setText(mDefaultUrl);
    			mRestoreFlag = false;
    		}
    	}else{
    		// Outside a restore, the box shows the given URL and a null is ignored.
    		if(url != null){
    			mUriEditText.setText(url);
    		}
    	}
    }
    
	private void release() {
		// Everything here, the teardown of the other tabs included, runs only while a current
		// WebView exists.
		if (mHtml5WebView != null) {
			mHtml5WebView.stopLoading();
			mHtml5WebView.setWebChromeClient(null);
			mHtml5WebView.setWebViewClient(null);
			mHtml5WebView.removeAllViews();
			mHtml5WebView.destroy();
			// 他のタブのWebViewも破棄する
			for (TabInfo tab : mTabMap.values()) {
				// The selected WebView was already destroyed above, so it is skipped here.
				if (tab.getView() != mHtml5WebView) {
					((HTML5WebView) tab.getView()).destroy();
				}
			}
			mHtml5WebView = null;
			setVisible(false);
			// getInstance returns null from now on.
			sWebViewActivity = null;
		}
	}

	/**
	 * タブ情報を保存して画面を閉じる
	 * 
	 * @param changed
	 */
	public void closeWindow(boolean changed) {
		// Saves the tabs, closes history and finishes, in the same order as the close button.
		storeTabView(changed);
	    if (mWebHistory != null) {
	    	mWebHistory.finalize();
	    }
		finish();
	}
	public void setTabInfo(String tabId, TabInfo tabInfo) {
		// Replaces any TabInfo already stored under tabId.
		mTabMap.put(tabId, tabInfo);
	}
	public String getCurrentTabID(){
		return mCurTag;
	}
	public void setCurrentTabID(String tabId){
		mCurTag = tabId;
	}
	
	public String getReferer(String id){
		// Returns null when no tab has this id.
		String referer = null;
		TabInfo tabInfo = mTabMap.get(id);
		if(tabInfo != null){
			referer = tabInfo.getReferer();
		}
		return referer;
	}
	
	/**
	 * Set in onResume and cleared in release; it holds the instance that resumed most recently.
	 */
	static private WebViewActivity sWebViewActivity;
	static public WebViewActivity getInstance() {
		return sWebViewActivity;
	}
	
	/**
	 * Set to this in onResume; null until then.
	 */
	public WebViewActivity mWebViewActivity;
	/**
	 * True after goBrowsing shows a home page; the next normal navigation reads it to set the
	 * tab's clear flag.
	 */
	private boolean mHomepageFlag = false;
	/**
	 * URL shown in the URL box when a restore finishes; restoreTabView and loadUrlBySearch set it.
	 */
	private String mDefaultUrl;
	/**
	 * Set by goBack and goForward so that the next goBrowsing skips adding a history entry.
	 */
	private boolean mBackForwardFlag = false;
}
