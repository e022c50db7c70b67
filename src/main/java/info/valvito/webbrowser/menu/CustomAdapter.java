/*
 * Binds CustomData items to list rows. The row layout is chosen by a mode number, an icon is shown
 * for folders or app items, and child items are indented. Recycled rows are reused, so the icon
 * and text are set again on each call.
 */
package info.valvito.webbrowser.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.valvito.webbrowser.Define;
import info.valvito.webbrowser.R;

import java.util.List;

/**
 * 拡張ArrayAdapter
 */
public class CustomAdapter extends ArrayAdapter<CustomData>{

	private LayoutInflater layoutInflater_;
	private Context	mContext;
	/**
	 * Mode number: 1 selects the row2 layout with a drag handle. Any other value, including the
	 * default 0 that the first constructor leaves, selects row.
	 */
	private int	mNo	= 0;


	public CustomAdapter(Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		mContext	= context;
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CustomAdapter(Context c, int textViewResourceId, List objects, int no) {
		super(c, textViewResourceId, objects);
		mContext	= c;
		mNo	= no;

		layoutInflater_ = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		CustomData item = getItem(position);

		// Rows are inflated without a parent, so the root layout params from the XML are not
		// applied.
		if(convertView == null){
			if( mNo == 1 )
			{
				convertView = layoutInflater_.inflate(R.layout.row2, null);
			}
			else
			{
				convertView = layoutInflater_.inflate(R.layout.row, null);
			}
		}
		// The drag handle is set on every call too: a reused row still shows the previous item's.
		if( mNo == 1 )
		{
			ImageView	grav	= (ImageView)convertView.findViewById(R.id.icon);
			// The handle is hidden only for the item whose label equals the bookmark_standard
			// string; the label must not be null here.
			if(item.getLabel().equals(mContext.getString(R.string.bookmark_standard)))
			{
				grav.setVisibility(View.GONE);
			}
			else
			{
				grav.setVisibility(View.VISIBLE);
			}
		}

		ImageView img = (ImageView)convertView.findViewById(R.id.fabicon);
		// フォルダの場合
		if(item.isFolder())
		{
			img.setVisibility(View.VISIBLE);
			img.setImageResource( R.drawable.ic_menu_archive );
		}
		else
		{
			img.setVisibility(View.GONE);
		}
		// Checked after the folder branch so that TYPE_APP wins, showing the item's own drawable
		// even for folders.
		if( item.getType() == Define.TYPE_APP )
		{
			img.setVisibility(View.VISIBLE);
			img.setImageDrawable( item.getDraw() );
		}

		TextView text = (TextView)convertView.findViewById(R.id.text);
		// Child items get two leading spaces as a plain-text indent.
		if( item.isChild() )
			text.setText("  "+item.getLabel());
		else
			text.setText(item.getLabel());

		return convertView;
	}

}
