/*
 * Turns each GridData of the news list into a row with an icon, a title and a time. Tapping a row
 * opens it through Homepage, and its context menu opens it in a new tab. Rows are filled only
 * while the category given by setCategory matches HPNews's current one. Missing icons are fetched
 * by ImageTask, which downloads the image, scales it below 128 pixels on the long side and stores
 * it in ImageCache, checking the category between steps so a category switch abandons the work.
 */
package info.valvito.webbrowser.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import info.valvito.webbrowser.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class HPNewsAdapter extends ArrayAdapter {

    private final boolean DEBUG = false;
    private static final String TAG = "HPNewsAdapter";
	
	private LayoutInflater layoutInflater_ = null;
	private Context mContext;
    private Homepage mHomepage;
    private HPNews mHPNews;
    private int mCategory;
    /**
     * Decoded once per adapter and put into ImageCache as a placeholder when a download starts.
     */
    Bitmap mDefault;

	public HPNewsAdapter(Context context, int textViewResourceId, List objects, Homepage homepage, HPNews news) {
		super(context, textViewResourceId, objects);
		mContext = context;
		layoutInflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHomepage = homepage;
		mHPNews = news;
		
		mDefault = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.noimage);
	}

	/**
	 * Inflates a fresh row on every call instead of reusing convertView. When the category no
	 * longer matches, the row comes back empty, with no title, time, icon or listeners.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final GridData item = (GridData) getItem(position);
		final View itemView = layoutInflater_.inflate(R.layout.grid_news_item, null);

        final ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView)itemView.findViewById(R.id.news_icon);
        holder.info = (FrameLayout)itemView.findViewById(R.id.news_info);
        holder.title = (TextView)itemView.findViewById(R.id.news_title);
        holder.time = (TextView)itemView.findViewById(R.id.news_time);
        
        itemView.setTag(holder);
		
		if (mCategory == mHPNews.getCurrentCategory()) {

			holder.icon.setImageResource(R.drawable.noimage);
			String imageUrl = item.getImageUrl();
			if (imageUrl != null) {
				Bitmap image = ImageCache.getImage(imageUrl);
				if (image != null) {
					holder.icon.setImageBitmap(image);
				} else {
					ImageCache.setImage(item.getUrl(), mDefault);
					// The tag must be set before ImageTask is created, since its constructor reads
					// it.
					holder.icon.setTag(item.getUrl());
					ImageTask task = new ImageTask(holder.icon);
					task.execute(new String[] { imageUrl });				
				}
			}

			String txt = item.getTitle();
			if (txt != null && !txt.equals("")) {
				holder.title.setText(txt);
			}
			
			holder.info.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mHomepage != null) {
						mHomepage.goBrowsing(item);
					}
				}
			});

			String time = item.getTime();
			if (time != null) {
				holder.time.setText(time);
			}
			
			// The menu item uses group 10 and id 20 and handles its own click.
			holder.info.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				public void onCreateContextMenu(ContextMenu menu,
				                                View view,
				                                ContextMenu.ContextMenuInfo menuInfo) {
				   	menu.add(10, 20, 0, 
							mContext.getString(R.string.open_new_tab))
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem menu) {
								mHomepage.goBrowsingNewTab(item);
								return true;
							}
						});
				}
			});
		}

		return itemView;
	}
	
	static class ViewHolder {
		ImageView icon;
		FrameLayout info;
		TextView title;
		TextView time;
	}
	
	public void setCategory(int category) {
		mCategory = category;
	}
	
	/**
	 * One task per icon; the single String parameter is the image address.
	 */
	class ImageTask extends AsyncTask<String, Void, Bitmap> {
		
	    private ImageView mView;
	    private String mTag;
	    
	    ImageTask(ImageView view) {
	    	mView = view;
	    	// The tag at creation is compared in onPostExecute, so the bitmap is applied only if
	    	// the view still carries the same tag.
	    	mTag = mView.getTag().toString();
	    }
	    
	    @Override
		protected Bitmap doInBackground(String... param) {
	    	if (!checkCategory()) {
				return null;
			}
	    	
            Bitmap data = null;	    	

			// Locking on the Context lets only one download and decode run at a time across tasks
			// that share this Context.
			synchronized (mContext) {
				InputStream istream = null;

				try {
					URL url = new URL(param[0]);
					istream = url.openStream();
				} catch (IOException e) {
					return null;
				}

				// Checked again after each slow step so a category switch stops the work early; the
				// stream is closed on each way out.
				if (!checkCategory()) {
					try {
						istream.close();
					} catch (IOException e) { }
					return null;
				}

				Bitmap bmp = BitmapFactory.decodeStream(istream);

				if (bmp == null) {
					try {
						istream.close();
					} catch (IOException e) { }
					return null;
				}

				if (!checkCategory()) {
					try {
						istream.close();
					} catch (IOException e) { }
					return null;
				}

				// The scaled copy, not the decoded original, is cached under the image address and
				// returned.
				data = createScaledBitmap(bmp);

				// Cache Set
                ImageCache.setImage(param[0], data);

				// A failed close discards the result for this view even though it is already
				// cached.
				try {
					istream.close();
				} catch (IOException e) {
					e.printStackTrace();
					data = null;
				}
			}
	        return data;
	    }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
        	// A null bitmap leaves in place the noimage icon that getView set.
        	if (mTag.equals(mView.getTag().toString()) && bitmap != null) {
        		mView.setImageBitmap(bitmap);
        	}
        }
        
        private boolean checkCategory() {
        	return mCategory == mHPNews.getCurrentCategory();
        }
	}
	
	private int calculateInSampleSize(
			            BitmapFactory.Options options, int reqWidth, int reqHeight) {
			    // 画像の元サイズ
			    final int height = options.outHeight;
			    final int width = options.outWidth;
			    int inSampleSize = 1;
			 
			    if (height > reqHeight || width > reqWidth) {
			        if (width > height) 
			            inSampleSize = Math.round((float)height / (float)reqHeight);
			        else
			            inSampleSize = Math.round((float)width / (float)reqWidth);
			    }
			    return inSampleSize;
	}


	/**
	 * Keeps the aspect ratio and shrinks the long side by repeated factors of 0.9 until it is
	 * under 128. Example: for a 400 by 300 image the ratio is 0.75, and base 400 falls after
	 * eleven steps to about 125.52, giving 125 by 94.
	 */
	private Bitmap createScaledBitmap(Bitmap in) {
		
		float w = in.getWidth();
		float h = in.getHeight();
		// Images already under 128 on both sides are returned as they are, without a copy.
		if (w < 128 && h < 128) {
			return in;  // 縮小の必要はない
		}

		double ratio;
		double base;
		
		// 大きい方の長さをベースに選択
		if (w >= h) {
			ratio = h / w;
			base = w;
		} else {
			ratio = w / h;
			base = h;
		}
		
		// 128未満になるまで逐一縮小
		while (base >= 128) {
			base = base * 0.9;
		}
		
		// 長辺のサイズ、短辺のサイズを計算
		if (w >= h) {
			w = (int)base;
			h = (int)(base * ratio);
		} else {
			h = (int)base;
			w = (int)(base * ratio);
		}
		
		Bitmap out = Bitmap.createScaledBitmap(in, (int)w, (int)h, true);
		return out;
	}

}
