/*
 * Shows each CustomData item's label in a row_year row and reuses recycled rows. The adapter is a
 * raw ArrayAdapter, so every item must be a CustomData, or the cast in getView fails.
 */
package info.valvito.webbrowser.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import info.valvito.webbrowser.R;

import java.util.List;

public class CustomAdapterYearList extends ArrayAdapter{

	private LayoutInflater layoutInflater_;

	public CustomAdapterYearList(Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// getItem returns Object because the adapter has no type parameter.
		CustomData item = (CustomData) getItem(position);

		if(convertView == null){
			convertView = layoutInflater_.inflate(R.layout.row_year, null);
		}

		TextView text = (TextView)convertView.findViewById(R.id.text);
		text.setText(item.getLabel());

		return convertView;
	}

}
