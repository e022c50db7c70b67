/*
 * Shows the browser settings screen and keeps each list's summary in step with its value. onCreate
 * loads the preference XML, seeds the four list summaries from their stored entries and registers
 * this class as their change listener. The three clear buttons only store a request flag in the
 * shared preferences. When the screen is finishing, onPause returns the user to the browser,
 * either through MainService or WebViewActivity, passing the stored last URL as back.
 */
package info.valvito.webbrowser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

/*
 * ブラウザの設定を行うクラス
 */
public class Preferences  extends PreferenceActivity implements
Preference.OnPreferenceChangeListener{

	//デバッグモードの有効化
	private static final boolean DEBUG = false;
	/**
	 * Application context, used for strings and toasts inside the listeners.
	 */
	private Context mContext;

	//設定を管理するリスト
	private ListPreference mStartupHp = null;
	private ListPreference mStartupSize = null;
	private ListPreference mSearchEngine = null;
	private ListPreference mTheme = null;


	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		this.mContext = getApplicationContext();

		// 設定を保存するファイルを、MODE_PRIVATE(このアプリのみ読み書き許可)に指定する
		getPreferenceManager().setSharedPreferencesMode( Context.MODE_PRIVATE);

		//設定項目を表示
		addPreferencesFromResource(R.xml.prefes);


		//ブラウザに関する設定
		mStartupHp = (ListPreference) getPreferenceScreen().findPreference("startup_hp");
		// The summary starts as the entry label of the stored value, and onPreferenceChange keeps
		// it current after that.
		mStartupHp.setSummary(mStartupHp.getEntry());
		mStartupHp.setOnPreferenceChangeListener(this);

		mStartupSize = (ListPreference) getPreferenceScreen().findPreference("startup_size");
		mStartupSize.setSummary(mStartupSize.getEntry());
		mStartupSize.setOnPreferenceChangeListener(this);

		mSearchEngine = (ListPreference) getPreferenceScreen().findPreference("search_engine");
		mSearchEngine.setSummary(mSearchEngine.getEntry());
		mSearchEngine.setOnPreferenceChangeListener(this);

		mTheme = (ListPreference) getPreferenceScreen().findPreference("theme");
		mTheme.setSummary(mTheme.getEntry());
		mTheme.setOnPreferenceChangeListener(this);

		//プライバシー設定
		PreferenceScreen clearHistory = (PreferenceScreen) getPreferenceScreen().findPreference("clear_history");
		clearHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick( Preference preference) {

			    // Only a flag is stored. The browser clears on its next start
			    // (AppUtil.clearBrowsingData), and the toast confirms the write only.
			    SharedPreferences pref = AppUtil.getSharedPreferences(getApplicationContext());

		        SharedPreferences.Editor edit = pref.edit();
		        edit.putBoolean("clear_history_flg", true);
		        edit.commit();

				Toast.makeText(mContext, mContext.getString(R.string.history_clear_completed), Toast.LENGTH_SHORT).show();

				return true;
			}

		});


		// キャッシュのクリア
		PreferenceScreen clearCache = (PreferenceScreen) getPreferenceScreen().findPreference("clear_cache");
		clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick( Preference preference) {

                SharedPreferences pref = AppUtil.getSharedPreferences(getApplicationContext());

                SharedPreferences.Editor edit = pref.edit();
                // As with history, the cache is only marked for clearing here.
                edit.putBoolean("clear_cache_flg", true);
                edit.commit();

                Toast.makeText(mContext, mContext.getString(R.string.cache_clear_completed), Toast.LENGTH_SHORT).show();

                return true;
            }

		});

        // クッキーのクリア
        PreferenceScreen clearCookie = (PreferenceScreen) getPreferenceScreen().findPreference("clear_cookie");
        clearCookie.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick( Preference preference) {

                SharedPreferences pref = AppUtil.getSharedPreferences(getApplicationContext());

                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("clear_cookie_flg", true);
                edit.commit();

                Toast.makeText(mContext, mContext.getString(R.string.cookie_clear_completed), Toast.LENGTH_SHORT).show();

                return true;
            }

        });

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the framework store the new value. Only a key outside the four lists
		// gets false, which rejects the change.
		boolean result = true;


		//変更後の値
		String value = newValue.toString();

		// A value matching none of the known options is still stored, but its summary keeps the
		// previous text.
		if( preference.getKey().equals("startup_hp") ){

			//起動時に開くページ
			if( value.equals("continue") ){
				preference.setSummary(mContext.getString(R.string.last_break_continued));
			}else if( value.equals("home") ){
				preference.setSummary(mContext.getString(R.string.open_hp));
			}

		}else if( preference.getKey().equals("startup_size") ){

			//起動時の大きさ
			if( value.equals("continue") ){
				preference.setSummary(mContext.getString(R.string.last_break_size_continued));
			}else if( value.equals("home") ){
				preference.setSummary(mContext.getString(R.string.fast_size));
			}

		}else if( preference.getKey().equals("search_engine") ){

			//検索エンジン
			if( value.equals("google") ){
				// Engine names are literal text, while the other lists use string resources.
				preference.setSummary("Google");
			}else if( value.equals("yahoo") ){
				preference.setSummary("Yahoo");
			}else if( value.equals("bing") ){
				preference.setSummary("Bing");
			}

		}else if( preference.getKey().equals("theme")){

			//テーマ
			if(value.equals("normal")){
				preference.setSummary(mContext.getString(R.string.theme_normal));
			}else if(value.equals("dog")){
				preference.setSummary(mContext.getString(R.string.theme_dog));
			}else if(value.equals("cat")){
				preference.setSummary(mContext.getString(R.string.theme_cat));
			}
		}else{
			result = false;
		}


		return result;
	}

	//設定画面を閉じた際 反映させる（ホームキー・画面回転などで閉じずに離れる時は何もしない）
    @Override
    public void onPause() {
        super.onPause();
        // isFinishing is true once the user backs out or finish is called, which is the only case
        // that launches the browser.
        if (!isFinishing()) {
            return;
        }

		//intent取得
        Intent intent = getIntent();
        Context context = getApplicationContext();

        // 画面の表示フラグ
        SharedPreferences pref = AppUtil.getSharedPreferences(context);
        Boolean flg = pref.getBoolean("activity_disp_flg", true);
        // startup_size defaults to "continue" here, so with no stored size and activity_disp_flg
        // false the service path is taken.
        String startupSize = pref.getString("startup_size", "continue");
        String lastUrl = pref.getString("last_url", "");

        // Example: activity_disp_flg false with startup_size "continue" starts MainService, and
        // any other combination opens WebViewActivity.
        if(!flg && !startupSize.equals("home")){
            // サービスの起動
            Intent Serviceintent = new Intent(context,
                    MainService.class);
            Serviceintent
                    .setAction("info.valvito.webbrowser.ACTION_SHOW_WINDOW");
            Serviceintent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            Serviceintent.putExtra("intent_data",
                    intent);
            // back carries last_url. MainService.getUrl lets it override the startup choice, and
            // startBrowser treats the load as coming from an intent.
            Serviceintent.putExtra("back", lastUrl);
            context.startService(Serviceintent);
        }else{
            // ACTIVITYの起動
            Intent browserIntent = new Intent(context,
                    WebViewActivity.class);
            // NEW_TASK is needed because the launch goes through the application context rather
            // than this activity.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This screen's own intent is forwarded as intent_data, the same extra MainActivity
            // uses for its launch intent.
            browserIntent.putExtra("intent_data", intent);
            browserIntent.putExtra("back", lastUrl);
            context.startActivity(browserIntent);
        }
        this.finish();
    }
}
