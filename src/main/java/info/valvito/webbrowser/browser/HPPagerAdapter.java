/*
 * Supplies the homepage pager with one view per PageItem, built by a page class chosen by the
 * item's kind. Items must be added with addItem before the pager asks for them. The news page
 * object is kept so that initNews and stopNews can start and stop its loading.
 */
package info.valvito.webbrowser.browser;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class HPPagerAdapter extends PagerAdapter {
	private ArrayList<PageItem> mList;
	private Context mContext;
    private Homepage mHomepage;
    private HPNews mHPNews;
    /**
     * Set only after initDisplay has run and never reset, so the news load starts at most once per
     * adapter, even after stopNews.
     */
    private boolean initFlag = false;

	public HPPagerAdapter(Context context, Homepage homepage) {
		mContext = context;
		mList = new ArrayList<PageItem>();
        mHomepage = homepage;
	}

	 // インスタンス作成
	 @Override
	 public Object instantiateItem(ViewGroup container, int position){
		 PageItem item = mList.get(position);
		 View view = null;
		 
		 // Kind 0 builds HPFavorite, 1 HPNews, 2 HPApplication, 3 HPMemo and 4 HPCapture; any
		 // other kind adds nothing and returns null.
		 switch (item.kind) {
		 case 0:
		    HPFavorite hpFav = new HPFavorite(mContext, item, mHomepage);
		    view = hpFav.getView();
		    container.addView(view);
		    break;
		 case 1:
		    // Only the latest news page is kept, so with two news items initNews and stopNews act
		    // on the one instantiated last.
		    mHPNews = new HPNews(mContext, item, mHomepage);
		    view = mHPNews.getView();
		    container.addView(view);
		    break;
		 case 2:
		    HPApplication hpApp = new HPApplication(mContext, item, mHomepage);
		    view = hpApp.getView();
		    container.addView(view);
		    break;
		 case 4:
		    HPCapture hpCapt = new HPCapture(mContext, item, mHomepage);
		    view = hpCapt.getView();
		    container.addView(view);
		    break;
		 case 3:
		    HPMemo hpMemo = new HPMemo(mContext, item, mHomepage);
		    view = hpMemo.getView();
		    container.addView(view);
		    break;
		 }
		 
		 return view;
	   }

	 @Override
	 public CharSequence getPageTitle(int position) {
		// ページタイトル
		return mList.get(position).mTitle;
	   }

	 @Override
	 public void destroyItem(ViewGroup container, int position, Object view){
		// インスタンス破棄
		  container.removeView((View)view);
	   }

	 @Override
	 public int getCount(){
		// Pagerの数
		  return mList.size();
	  }

	 @Override
	 public boolean isViewFromObject(View view, Object object){
		 // instantiateItem returns the page view itself, so a match is a check of identity.
		 return (view == ((View)object));
	 }

	public void addItem(PageItem item) {
		mList.add(item);
	}

	/**
	 * Does nothing until the news page has been instantiated; an earlier call leaves the flag
	 * unset, so a later call can still start the load.
	 */
	public void initNews() {
		if (!initFlag) {
			if (mHPNews != null) {
			    mHPNews.initDisplay();
		    	initFlag = true;
			}
		}
	}
	
	public void stopNews() {
		if (mHPNews != null) {
		    mHPNews.cancel();
		}
	}
}
