/*
 * Decides where a launch of the app goes once a remote list of supported API versions comes back.
 * onCreate asks HttpApi for a token and then fetches the comma-separated version list. On success,
 * one of three things happens: an outdated build is blocked with a store dialog, a user who has
 * not accepted the terms is sent to TermsActivity, or the launching intent is forwarded to
 * WebViewActivity or to MainService as the intent_data extra. On a failed request those checks are
 * skipped. Routing flags come from the shared preferences, and the one-shot min_flg and
 * right_corner_flg are cleared after use. The activity finishes itself once it has handed off,
 * except while the update dialog is waiting.
 */
package info.valvito.webbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

/*
 * ブラウザのメインクラス
 */
public class MainActivity extends Activity {

    public static final boolean DEBUG = false;
    Context mContext;
    // loopj 1.4.4 holds a response handler only weakly until its callback runs: keep them here
    HttpApi mHttpApi;
    AsyncHttpResponseHandler mVersHandler;

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so the anonymous response handler and the dialog listener can reach the activity as
        // a Context.
        this.mContext = this;

        // hashの取得
        mHttpApi = new HttpApi(mContext);
        mHttpApi.getToken();

        // 最新バージョン取得
        String api = "http://browser-api.example/paneler/returnAvailableVers";
        AsyncHttpClient client = new AsyncHttpClient();
        // No content view is ever set, so the activity stays blank until one of these callbacks
        // runs and ends in finish() or a dialog.
        client.get(api, mVersHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {

                // 古いバージョンを使おうとしているかどうか
                String[] strAry = response.split(",");
                Boolean okFlg = false;
                // The build is accepted as soon as any listed version is at or below
                // Define.SERVER_API_VER. Example: with SERVER_API_VER 4, a reply of "5,3" is
                // accepted at the second entry, while "5,6" leaves okFlg false and shows the
                // update dialog.
                for (int i = 0; i < strAry.length; i++) {
                    int ver = Integer.parseInt(strAry[i]);
                    if (Define.SERVER_API_VER >= ver) {
                        okFlg = true;
                        break;
                    }
                }

                // 古いバージョンを使っている場合
                if (!okFlg) {

                    // アラートメッセージ
                    AlertDialog.Builder dialog = new AlertDialog.Builder(
                            mContext);
                    // No negative button is set, so in this branch the OK handler is the only
                    // place that calls finish().
                    dialog.setMessage(getString(R.string.new_version));
                    dialog.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // ストアへ飛ばす
                                    Uri uri = Uri
                                            .parse("market://details?id=info.valvito.webbrowser");
                                    Intent i = new Intent(
                                            Intent.ACTION_VIEW, uri);
                                    startActivity(i);
                                    // The activity closes once the store view is launched, and no
                                    // routing happens for an outdated build.
                                    finish();
                                }
                            });
                    dialog.create();
                    dialog.show();

                } else {

                    // 利用規約を飛ばす
                    SharedPreferences pre = getSharedPreferences("pref",MODE_PRIVATE);
                    if(!pre.getBoolean("terms", false)){
                        Intent termsIntent = new Intent(mContext, TermsActivity.class);
                        termsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(termsIntent);
                    }else{

                        // intentの取得
                        Intent intent = getIntent();
                        String action = intent.getAction();

                        // 画面の表示フラグ
                        SharedPreferences pref = AppUtil
                                .getSharedPreferences(mContext);
                        Boolean dispFlg = pref.getBoolean("activity_disp_flg",
                                true);
                        Boolean minFlg = pref.getBoolean("min_flg", false);
                        String startupSize = pref.getString("startup_size", "home");
                        boolean turnFlg = pref.getBoolean("turn_off", false);
                        boolean rightFlg = pref.getBoolean("right_corner_flg", false);

                        // ホームページを初回のみ登録
                        if(!pref.getBoolean("homepage_display_flag", false)){
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putString("homepage", "Valvito Home");
                            edit.putBoolean("homepage_display_flag", true);
                            edit.commit();
                        }

                        // 最小化フラグ
                        if (minFlg || turnFlg) {

                            // サービスの起動
                            Intent Serviceintent = new Intent(
                                    mContext, MainService.class);
                            Serviceintent
                                    .setAction("info.valvito.webbrowser.ACTION_SHOW_WINDOW");
                            Serviceintent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The whole launching intent rides along, and MainService.startBrowser
                            // reads its action, data and search query to choose the page.
                            Serviceintent.putExtra("intent_data", intent);
                            mContext.startService(Serviceintent);

                            // 最小化フラグを落とす
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putBoolean("min_flg", false);
                            edit.commit();

                        } else if(rightFlg){

                            // サービスの起動
                            Intent Serviceintent = new Intent(
                                    mContext, MainService.class);
                            Serviceintent
                                    .setAction("info.valvito.webbrowser.ACTION_SHOW_WINDOW");
                            Serviceintent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            Serviceintent.putExtra("intent_data", intent);
                            mContext.startService(Serviceintent);

                            // 右隅フラグを落とす
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putBoolean("right_corner_flg", false);
                            edit.commit();

                        } else {

                            // 非表示が選択されている場合はサービスに委譲する
                            if (dispFlg || startupSize.equals("home")) {

                                // ページの表示
                                Intent browserIntent = new Intent(mContext,
                                        WebViewActivity.class);
                                browserIntent
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                if (Intent.ACTION_VIEW.equals(action)) {
                                    String url = getIntent().getData().toString();
                                    browserIntent.putExtra("url", url);
                                }
                                // A web search passes the raw query text under the same url extra
                                // as a link, and a null query leaves the extra unset.
                                if(Intent.ACTION_WEB_SEARCH.equals(action)){
                                    String searchText = intent.getStringExtra(SearchManager.QUERY);
                                    if(searchText != null)
                                        browserIntent.putExtra("url",searchText);
                                }

                                mContext.startActivity(browserIntent);

                            } else {

                                Intent Serviceintent = new Intent(
                                        mContext, MainService.class);
                                Serviceintent
                                        .setAction("info.valvito.webbrowser.ACTION_SHOW_WINDOW");
                                Serviceintent.setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                Serviceintent.putExtra("intent_data",
                                        intent);
                                mContext.startService(Serviceintent);
                            }
                        }
                    }
                    // Reached for every accepted-version outcome, including the terms redirect, so
                    // this activity does not stay behind the screen it started.
                    finish();
                }
            }

            // On failure the version check and the terms check are both skipped. Only
            // activity_disp_flg decides the target.
            @Override
            public void onFailure(Throwable error, String response) {
                // intentの取得
                Intent intent = getIntent();
                String action = intent.getAction();

                // min_flg and right_corner_flg are neither read nor cleared on this path, so they
                // still apply on the next successful launch.
                Boolean flg = AppUtil.getSharedPreferences(mContext)
                        .getBoolean("activity_disp_flg", true);

                if (flg) {

                    // ACTIVITYの起動
                    Intent browserIntent = new Intent(mContext,
                            WebViewActivity.class);
                    // Only CLEAR_TOP is set here, and getDataString gives null when the intent
                    // carries no data.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (Intent.ACTION_VIEW.equals(action))
                        browserIntent.putExtra("url", intent.getDataString());
                    if (Intent.ACTION_WEB_SEARCH.equals(action))
                        browserIntent.putExtra("url", intent.getStringExtra(SearchManager.QUERY));
                    mContext.startActivity(browserIntent);
                } else {

                    // サービスの起動
                    Intent Serviceintent = new Intent(mContext,
                            MainService.class);
                    Serviceintent
                            .setAction("info.valvito.webbrowser.ACTION_SHOW_WINDOW");
                    Serviceintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Serviceintent.putExtra("intent_data", intent);
                    mContext.startService(Serviceintent);
                }
                finish();
            }
        });
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

}
