/*
 * Shows a news page with five categories, each tied to one JSON feed. Tapping a category icon
 * calls getNews and then setFocus. getNews empties the shown list, records the new category in
 * mCurrentCategory and in preferences, then fetches on a new thread. On that thread doHttpRequest,
 * convertStreamToString and createList run, and createList posts a Runnable through mHandler that
 * installs a new HPNewsAdapter. Every failure on that thread ends in doError, which posts a toast
 * through the same Handler. mCurrentCategory is read by the adapter and by the posted Runnable,
 * and both drop their work once it no longer matches.
 */
package info.valvito.webbrowser.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import info.valvito.webbrowser.AppUtil;
import info.valvito.webbrowser.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HPNews {
    private final boolean DEBUG = false;
	
	Context mContext;
	Homepage mHomepage;
	View mView;
	HPNewsAdapter mAdapter;
	PageItem mItem;
	/**
	 * After the first successful load, mItem.mGridList rather than this field holds the list on
	 * screen.
	 */
	ArrayList<GridData> mList;
	
	/**
	 * Feed addresses indexed by the CATEGORY_ constants, so the constants must stay 0 to 4 and in
	 * this order.
	 */
	private static final String[] sBaseUrl = {
		"http://feeds.example/keizai/data/feed.json",
		"http://feeds.example/tech/data/feed.json",
		"http://feeds.example/geinou/data/feed.json",
		"http://feeds.example/game/data/feed.json",
		"http://feeds.example/anime/data/feed.json"
	};
	
	private static final int CATEGORY_KEIZAI = 0;
	private static final int CATEGORY_TECH   = 1;
	private static final int CATEGORY_GEINOU = 2;
	private static final int CATEGORY_GAME   = 3;
	private static final int CATEGORY_ANIME  = 4;
	
	/**
	 * -1 means no category is loaded; getNews compares against it to skip reloading the category
	 * already shown.
	 */
	int mCurrentCategory = -1;
	/**
	 * Upper bound on entries read from one feed: a feed with 35 entries yields at most 20 rows.
	 */
	private static final int NEWS_READ_COUNT = 20;
	
	ImageView mCategory_0; 
	ImageView mCategory_1; 
	ImageView mCategory_2; 
	ImageView mCategory_3; 
	ImageView mCategory_4; 
	
	/**
	 * Bound to the Looper of the thread that constructs this object, which is where every posted
	 * list update and toast runs.
	 */
	Handler mHandler = new Handler();
	
	/**
	 * Holds the list update most recently posted by createList; cancel can remove it only while it
	 * is still queued.
	 */
	Runnable mRunnable;

	/**
	 * The view must be inflated before setListener, which looks up the five category icons inside
	 * it.
	 */
	public HPNews(Context context, PageItem item, Homepage homepage) {
		mContext = context;
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

		mItem = item;
	    mView = inflater.inflate(R.layout.pager_news_item, null);

	    mHomepage = homepage;
	    
		mList = new ArrayList<GridData>();
		// mItem shares mList until a successful load swaps in its own list.
		mItem.setGridList(mList);
		
		setListener();
	}

	/**
	 * Each listener loads first and highlights second, and the index passed to both must match
	 * that icon's feed in sBaseUrl.
	 */
	public void setListener() {
	    mCategory_0 = (ImageView)mView.findViewById(R.id.category_0);
	    mCategory_0.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				getNews(CATEGORY_KEIZAI);
				setFocus(CATEGORY_KEIZAI);
			}
		});

	    mCategory_1 = (ImageView)mView.findViewById(R.id.category_1);
	    mCategory_1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				getNews(CATEGORY_TECH);
				setFocus(CATEGORY_TECH);
			}
		});

	    mCategory_2 = (ImageView)mView.findViewById(R.id.category_2);
	    mCategory_2.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				getNews(CATEGORY_GEINOU);
				setFocus(CATEGORY_GEINOU);
			}
		});

	    mCategory_3 = (ImageView)mView.findViewById(R.id.category_3);
	    mCategory_3.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				getNews(CATEGORY_GAME);
				setFocus(CATEGORY_GAME);
			}
		});

	    mCategory_4 = (ImageView)mView.findViewById(R.id.category_4);
	    mCategory_4.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				getNews(CATEGORY_ANIME);
				setFocus(CATEGORY_ANIME);
			}
		});
	}
	
	/**
	 * Restores the category saved by getNews; CATEGORY_KEIZAI is used when nothing has been saved yet.
	 */
	public void initDisplay() {
	    SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
		int category = pref.getInt("last_news_category", CATEGORY_KEIZAI);
		
		getNews(category);
		setFocus(category);
	}
	
	/**
	 * Clears all five backgrounds before marking one, so exactly one icon is highlighted for 0 to
	 * 4 and none for any other value such as -1.
	 */
	private void setFocus(int pos) {
		mCategory_0.setBackgroundDrawable(null);
		mCategory_1.setBackgroundDrawable(null);
		mCategory_2.setBackgroundDrawable(null);
		mCategory_3.setBackgroundDrawable(null);
		mCategory_4.setBackgroundDrawable(null);

		switch (pos) {
		case CATEGORY_KEIZAI:
			mCategory_0.setBackgroundResource(R.drawable.focus_image);
			break;
		case CATEGORY_TECH:
			mCategory_1.setBackgroundResource(R.drawable.focus_image);
			break;
		case CATEGORY_GEINOU:
			mCategory_2.setBackgroundResource(R.drawable.focus_image);
			break;
		case CATEGORY_GAME:
			mCategory_3.setBackgroundResource(R.drawable.focus_image);
			break;
		case CATEGORY_ANIME:
			mCategory_4.setBackgroundResource(R.drawable.focus_image);
			break;
		}
	}
	
	/**
	 * Empties the adapter, mItem's list and the shared image cache, so rows and bitmaps of the old
	 * category do not show under the new one.
	 */
	private void clearList() {
		if (mAdapter != null) {
			mAdapter.clear();
		}
		if (mItem.mGridList != null) {
			mItem.mGridList.clear();
		}
		ImageCache.clearCache();
		
	}
	
	/**
	 * Does nothing when category equals mCurrentCategory; category must be 0 to 4 because
	 * createRequest indexes sBaseUrl with it.
	 */
	public void getNews(int category) {
		if (category != mCurrentCategory) {
			clearList();
			
			// Set before the fetch starts, so a late result for an earlier category is dropped by
			// the check in createList's Runnable, and the old adapter's image tasks stop at their
			// next category check.
			mCurrentCategory = category;
			
			Thread t = new Thread() {
				public void run() {
					String request = createRequest(category);
					
					HttpResponse response = doHttpRequest(request);

					if (response == null) {
						Log.e("HPNews", "response is null");
						
						doError();
						
					} else {
						HttpEntity resEntity = response.getEntity();
						InputStream is = null;
						try {
							is = resEntity.getContent();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						if (is == null) {
							doError();

						} else {
							String jsonData = convertStreamToString(is);
							// createList returns false only when the body is not a JSON object or
							// lacks a payload array; an array with no usable entries still
							// succeeds with an empty list.
							if (!createList(jsonData, category)) {
								doError();
							}
						}
					}
				}
			};
			
			t.start();
		    // The choice is saved as soon as the fetch starts, whether or not it succeeds, and
		    // initDisplay reads it back.
		    SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
		    SharedPreferences.Editor edit = pref.edit();
		    edit.putInt("last_news_category", category);
		    edit.commit();
		}
	}

	/**
	 * Callable from the worker thread because the toast itself is shown through mHandler.
	 */
	private void doError() {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(mContext, mContext.getString(R.string.homepage_news_err), Toast.LENGTH_LONG).show();				
			}
		});
	}
	
	/**
	 * No query parameters are added; the request is the feed address from sBaseUrl as rebuilt by
	 * Uri.
	 */
	private String createRequest(int category) {
		String baseUrl = sBaseUrl[category];
		Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
		
		String request = builder.toString();
		
		return request;		
	}
	
	/**
	 * Returns a response only for HTTP 200; a thrown exception or any other status gives null,
	 * which getNews reports through doError.
	 */
	private HttpResponse doHttpRequest(String request) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet(request);

		// ヘッダを設定
		get.setHeader("x-mcsservertoken", "YOUR_SERVER_TOKEN");

		HttpResponse response = null;
		
		try {
			response = httpClient.execute(get);
		} catch (Exception e) {
		}
		
		if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			// The unread answer's connection is closed with the client.
			httpClient.getConnectionManager().shutdown();
			response = null;
		} 

		return response;
	}
	
	/**
	 * Runs on the worker thread, so only the finished list is handed to the UI thread. Each entry
	 * needs a payload object with time and an option object with news_title, news_url and
	 * news_image. An entry missing any of these throws JSONException and is skipped, so 20 entries
	 * with 3 incomplete give 17 rows.
	 */
	private boolean createList(String jsonData, final int category) {
		JSONObject json = null;
		try {
			json = new JSONObject(jsonData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (json == null) {
			return false;
		}
		
		JSONArray payloads = null;
		try {
			payloads = json.getJSONArray("payload");
		} catch (JSONException e) {
			return false;
		}
		
		final ArrayList<GridData> items = new ArrayList<GridData>();
		int newsSize = payloads.length();
		// The cap counts entries read, not rows kept, so a skipped entry among the first 20 is not
		// replaced by a later one.
		if (newsSize > NEWS_READ_COUNT) {
			newsSize = NEWS_READ_COUNT; 
		}
		
		for (int i = 0; i < newsSize; i++) {
			try {
				JSONObject payload = payloads.getJSONObject(i);
				String time = payload.getJSONObject("payload").getString("time");
				JSONObject option = payload.getJSONObject("option");
				String title = option.getString("news_title");
				String url = option.getString("news_url");
				String image = option.getString("news_image");
				
				String decodeUrl = null;
				String decodeImage = null;
				try {
					decodeUrl = URLDecoder.decode(url, "utf-8");
					decodeImage = URLDecoder.decode(image, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// An empty image address becomes null, which leaves the adapter showing the
				// noimage icon without starting a download.
				if (decodeImage.equals("")) {
					decodeImage = null;
				}
				
				GridData data = new GridData(decodeImage, title, decodeUrl, null, time);
				items.add(data);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Kept in a field so cancel can remove it if it has not run yet; the list and the adapter
		// change on the UI thread only, and only for the category still chosen.
		mRunnable = new Runnable() {
			public void run() {
				if (category != mCurrentCategory) {
					return;
				}
				mItem.setGridList(items);
				mAdapter = new HPNewsAdapter(mContext, 0, mItem.mGridList, mHomepage, HPNews.this);
				mAdapter.setCategory(mCurrentCategory);
				ListView list = (ListView)mView.findViewById(R.id.news_list);
				list.setAdapter( mAdapter );
				list.setScrollingCacheEnabled(false);
			}
		};
		
		mHandler.post(mRunnable);

		return true;
	}

	/**
	 * Reads the body as UTF-8 line by line, ends every line with a newline, and closes the stream
	 * in the finally block; a read error returns the text read before it.
	 */
	private String convertStreamToString(InputStream is) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	public View getView() {
		return mView;
	}
	
	public int getCurrentCategory() {
		return mCurrentCategory;
	}
	
	/**
	 * Removes the queued list update if it has not run yet. Resetting to -1 makes the adapter's
	 * category checks fail, which stops pending image work and lets the next getNews reload even
	 * the same category.
	 */
	public void cancel() {
		if (mRunnable != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		mCurrentCategory = -1;
	}
}
