/*
 * Sends data to the browser server: a token request, a versions request, a one-time profile post
 * and throttled browse history posts. getToken should run first, since both POST bodies embed
 * mToken, which is null until getToken loads or fetches one. Callers set the event ID with
 * setmEventId before postBrowseHistory, which uses it in checkIfSend and to choose the referer to
 * send. Each POST body is newline-separated fields between fixed opening and closing marker lines,
 * sent as UTF-8 text through AndroidHttpClient inside an AsyncTask. The completion steps record
 * their outcome in SharedPreferences.
 */
package info.valvito.webbrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/*
 * Server API calls
 */
public class HttpApi {
	private final boolean DEBUG = false;

	/**
	 * Kept as its own literal: changing Define.BASE_URL does not affect the requests built here.
	 */
	private final String mBaseUrl = "http://browser-api.example";
	private Context mContext;
	private String mUserAgentString;
	private String mUrl;
	private String mTempReferer = "";
	private String mToken;
	private String mAvailableVers;
	private String mNotice;
	/**
	 * Starts as F1, which postBrowseHistory treats as an empty-referer event until setmEventId
	 * supplies another ID.
	 */
	private String mEventId = "F1";
	// loopj 1.4.4 holds a response handler only weakly until its callback runs
	private AsyncHttpResponseHandler mTokenHandler;

	// Time of the last send attempt, used to throttle browse history posts
	private long mPreSendTime = 0;
	/**
	 * Milliseconds, compared with the difference of two System.currentTimeMillis readings, so 3000
	 * means three seconds.
	 */
	private static final int SEND_INTERVAL = 3000;
	
	public HttpApi(Context context) {
		mContext = context;

	}

	/*
	 *  Fetches a token from the server unless a valid one is already stored
	 */
	public void getToken() {
		String url = mBaseUrl + "/paneler/issueToken";

		SharedPreferences settings = AppUtil.getSharedPreferences(mContext);
		mToken = settings.getString(Define.PRE_TOKEN, "");
		// A non-empty stored token that differs from this fixed literal is reused and no request
		// is made. On failure nothing is stored, so the next call asks the server again.
		if(!mToken.equals("") && !mToken.equals("123456789")) return;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, mTokenHandler = new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				mToken = response;
				
				// Store the token
				SharedPreferences settings = AppUtil.getSharedPreferences(mContext);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(Define.PRE_TOKEN, mToken);
				editor.commit();
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
			}
		});
	}

	/*
	 *  Requests the available versions; returns the value of the last completed request
	 */
	public String getAvaliableVers() {
		String url = mBaseUrl + "/paneler/returnAvailableVers";

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				mAvailableVers = response;
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
			}
		});
		
		// The request above runs asynchronously, so this returns whatever an earlier request
		// stored: null on the first call, then each later call sees the answer to a previous call.
		return mAvailableVers;
	}
	
	/*
	 *  Posts the user's profile and device info
	 */
	public void postPersonInfo(final String sex ,final String year, String url, String userAgentString) {
		mUserAgentString = userAgentString;
		mUrl = url;
		
		new AsyncTask<Void, Void, String>(){
			 @Override
		     protected String doInBackground(Void... params) {
				String url = mBaseUrl + "/paneler/postPersonInfo";
				
				// Screen size, locale and model
				DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
				String width = Integer.toString(metrics.widthPixels);
				String height = Integer.toString(metrics.heightPixels);
				String locale = Locale.getDefault().toString();
				String model = Build.MODEL;
				
				HttpPost req = new HttpPost(url);
				req.setHeader("Content-Type", "text/plain");
				
				req.setHeader("User-Agent", mUserAgentString);
				
				// The current time in milliseconds as decimal text, sent as its own body line.
				String userToken = Long.toString(System.currentTimeMillis());
	
				// Field order matters to the receiver: marker, format version, token, time,
				// locale, sex, year, width, height, model, closing marker, each on its own line.
				String str = "@@@@@@@@@@\n" +
						Define.TELEGRAM_FORMAT_VER + "\n" +
						mToken + "\n" +
						userToken + "\n" + 
						locale + "\n" +
						sex + "\n" +
						year + "\n" +
						width + "\n" + 
						height + "\n" + 
						model + "\n" + 
				"%%%%%%%%%%";
				
				StringEntity se;
				try {
					se = new StringEntity(str, "UTF-8");
					req.setEntity(se);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				HttpResponse res;
				AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android HTTP Client");
				String response_str;
				
				try {
					res = httpClient.execute(req);
					BufferedReader reader = null;
					reader = new BufferedReader(
							new InputStreamReader(res.getEntity().getContent(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null){
						builder.append(line + "\n");
					}
					response_str = builder.toString();
				} catch (IOException e) {
					e.printStackTrace();
					response_str = ""; // failed: onPostExecute leaves the sent flag unset
				}
				if (httpClient != null) {
					httpClient.close();
				}
				return response_str;
		     }
			 
		     @Override
		     protected void onPostExecute(String result) {
		    	 // Only IOException maps to an empty string, but a reply with an empty body is
		    	 // read as "" too, so it also leaves the flag unset.
		    	 if(result.equals("")) {
		    		 return;
		    	 }
		    	 
		    	 // Remember that the user info has been sent
		 		SharedPreferences settings = AppUtil.getSharedPreferences(mContext);
		 		SharedPreferences.Editor editor = settings.edit();
		 		editor.putBoolean(Define.PRE_USER_INFO_SEND_FLG, true);
		 		editor.commit();
		     }
		 }.execute();
	}

	/*
	 *  Posts a browse history entry
	 */
	public void postBrowseHistory(String url, String referer, String userAgentString, String tabID) {
		// The throttle check runs before any field is updated, so a skipped post leaves mUrl,
		// mTempReferer and the user agent as the previous post set them.
		if(!checkIfSend(url, referer)) {
			return;
		}
		
		mUserAgentString = userAgentString;
		mUrl = url;
		mTempReferer = referer;
		
		if(mTempReferer == null) {
			mTempReferer = "";
		}
		
		if(referer != null && referer.equals(Define.PRE_HOMEPAGE_VALVITO)) {	// coming from the default home page
			mTempReferer = "";
		}
		
		if(mEventId.equals(Define.EVENT_ID_A2) || mEventId.equals(Define.EVENT_ID_F1)) {
			mTempReferer = "";
		}
		
		// Use the last stored referer for these events
		if(mEventId.equals(Define.EVENT_ID_F2) || mEventId.equals(Define.EVENT_ID_G0)) {
			SharedPreferences settings = AppUtil.getSharedPreferences(mContext);
			String savedReferer = settings.getString(Define.PRE_REFERER, "");
			mTempReferer = savedReferer;
		}
		
		if(referer == null && mEventId.equals(Define.EVENT_ID_A4)) {
			SharedPreferences settings = AppUtil.getSharedPreferences(mContext);
			String savedReferer = settings.getString(Define.PRE_REFERER, "");
			mTempReferer = savedReferer;
		}
		
		// Taken now: a post that follows before this one runs sets the fields again
		final String userAgent = mUserAgentString;
		final String userUrl = mUrl;
		final String userTempReferer = mTempReferer;
		final String eventId = mEventId;

		new AsyncTask<Void, Void, String>(){
			 @Override
		     protected String doInBackground(Void... params) {
				 
				String url = mBaseUrl + "/paneler/postBrowseHistory";
				String runningVersion = AppUtil.getVersionName(mContext);
				url = url + "?v=" + runningVersion;
			
				HttpPost req = new HttpPost(url);
				req.setHeader("Content-Type", "text/plain");
				
				req.setHeader("User-Agent", userAgent);
				
				String userToken = Long.toString(System.currentTimeMillis());
				String userTabId = tabID;
				
				String str = "@@@@@@@@@@\n" + 
						Define.TELEGRAM_FORMAT_VER + "\n" +
						mToken + "\n" +
						userToken + "\n" + 
						userTabId + "\n" +
						userUrl + "\n" + 
						userTempReferer + "\n" +
						eventId + "\n" +
						userAgent + "\n" + 
				"%%%%%%%%%%";
				
				StringEntity se;
				try {
					se = new StringEntity(str, "UTF-8");
					req.setEntity(se);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				HttpResponse res;
				AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android HTTP Client");
				String response_str;
				
				try {
					res = httpClient.execute(req);
	
					BufferedReader reader = null;
					reader = new BufferedReader(
							new InputStreamReader(res.getEntity().getContent(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null){
						builder.append(line + "\n");
					}
					response_str = builder.toString();
				} catch (IOException e) {
					e.printStackTrace();
					// Here a failure returns the exception text, and onPostExecute ignores the
					// result in every case.
					response_str = e.toString();
				}
				if (httpClient != null) {
					httpClient.close();
				}
				return response_str;
		     }
			 
		     @Override
		     protected void onPostExecute(String result) {
				// Store the referer that was sent
				SharedPreferences settings = AppUtil.getSharedPreferences(mContext);
				SharedPreferences.Editor editor = settings.edit();
				// The referer is stored whatever the outcome, and the next F2, G0 or
				// A4-without-referer post reads it back.
				editor.putString(Define.PRE_REFERER, userTempReferer);
				editor.commit();
		     }
		 }.execute();
	}

	/*
	 * Decides whether a browse history entry should be sent.
	 * Sends for the default home page, F2 events, missing referers,
	 * a change of site, or when the last attempt is older than SEND_INTERVAL.
	 */
    private boolean checkIfSend(final String url, final String referer) {
    	long cur = System.currentTimeMillis();
    	long elapsed = cur - mPreSendTime;
    	// The timestamp is updated on every call, even one that returns false. With the same host,
    	// calls at 0 s, 2 s and 4 s after a first send are all refused, because each gap is only
    	// 2000 ms.
    	mPreSendTime = cur;
    	
		if(referer != null && referer.equals(Define.PRE_HOMEPAGE_VALVITO)) {
			return true;
		}
    	
    	if(mEventId.equals(Define.EVENT_ID_F2)) {
    		return true;
    	}
    	
    	if(referer == null) {
    		return true;
    	}
    	
    	if(checkUrl(url, referer)) {
    		return true;
    	}
    	
    	if(elapsed > SEND_INTERVAL) {
    		return true;
    	}
    	
    	return false;
    }

    /*
     * true - the scheme differs or the hosts are not the same
     * false - same scheme (or unknown) and same host
     */
    private boolean checkUrl(final String url, final String referer) {
		boolean r = true;

		Uri curUri = Uri.parse(url);
		Uri preUri = Uri.parse(referer);
		
		String curScheme = curUri.getScheme();
		String preScheme = preUri.getScheme();
		if(curScheme == null || preScheme == null || curScheme.equals(preScheme)) {
			String curHost = curUri.getHost();
			String preHost = preUri.getHost();
			if(curHost != null && preHost != null && curHost.equals(preHost)) {
				r = false;
			}
		}
		
		return r;
    }
    public String getmToken() {
		return mToken;
	}

	public void setmToken(String mToken) {
		this.mToken = mToken;
	}
	public String getmEventId() {
		return mEventId;
	}
	public void setmEventId(String mEventId) {
		this.mEventId = mEventId;
	}
	
}
