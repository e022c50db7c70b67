/*
 * Builds one page of the home pager for the application tiles. The constructor inflates pager_item
 * once, and getView binds a TYPE_APP HPPartsAdapter over the item's grid list to that view's
 * GridView.
 */
package info.valvito.webbrowser.browser;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import info.valvito.webbrowser.Define;
import info.valvito.webbrowser.R;

public class HPApplication {

	Context mContext;
	PageItem mItem;
	View mView;
	Homepage mHomepage;
	
	public HPApplication(Context context,PageItem item,Homepage homepage) {
		mContext = context;
		LayoutInflater layoutInflater = 
				(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItem = item;
		// Inflating with a null parent means any layout params on the root apply only once a
		// container attaches it.
		mView = layoutInflater.inflate(R.layout.pager_item, null);
		mHomepage = homepage;
	}
	
	public View getView() {
	    // Each call creates a new adapter but reuses the same inflated view.
	    HPPartsAdapter adapter = new HPPartsAdapter(mContext,0,mItem.mGridList,Define.TYPE_APP,mHomepage);
	    
	    /* GridView(複数列表示可能なリストビュー)を準備する。*/
	    GridView mGridView = (GridView) mView.findViewById(R.id.grid);
	    Resources r = mContext.getResources();
		Configuration conf = r.getConfiguration();	
		int orientation = conf.orientation;
	    // Only landscape sets 5 columns; portrait keeps the count from the layout.
	    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mGridView.setNumColumns(5);
		}
	    mGridView.setAdapter(adapter);
        return mView;
	}
}
