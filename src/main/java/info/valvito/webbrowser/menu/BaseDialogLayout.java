/*
 * Themes a dialog's title bar from shared preferences. A "theme" of dog or cat puts that image in
 * both title views; any other value hides them. The title background then gets a rounded
 * left-to-right gradient from two stored colours, with defaults when none are saved.
 */
package info.valvito.webbrowser.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import info.valvito.webbrowser.AppUtil;
import info.valvito.webbrowser.R;

public class BaseDialogLayout {
	Context mContext;

	public BaseDialogLayout(Context context) {
		super();
		this.mContext = context;
	}
	public void setTitle(View rootview){
		ImageView t1 = (ImageView) rootview.findViewById(R.id.title_img1);
		ImageView t2 = (ImageView) rootview.findViewById(R.id.title_img2);
		SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
		
		String theme = pref.getString("theme", "normal");
		
		if (theme.equals("dog")) {
			t1.setImageResource(R.drawable.dog_dialog_title);
			t2.setImageResource(R.drawable.dog_dialog_title);
		}else if (theme.equals("cat")) {
			t1.setImageResource(R.drawable.cat_dialog_title);
			t2.setImageResource(R.drawable.cat_dialog_title);
		}else{
			// INVISIBLE keeps the space of the images, so the title layout does not shift.
			t1.setVisibility(View.INVISIBLE);
			t2.setVisibility(View.INVISIBLE);
		}
		changeGradViewColor(rootview);
	}
	private void changeGradViewColor(View rootview) {
		SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
		int color1, color2;
		// The hex is parsed as a long and cast to int, so an eight-digit ARGB value keeps its bits
		// as a negative int. Integer.parseInt would throw for values above 7fffffff.
		color1 = pref.getInt("focus01",
				(int) Long.parseLong("8000acff", 16));
		color2 = pref.getInt("focus02",
				(int) Long.parseLong("d000007f", 16));
		
		GradientDrawable gradientDrawable = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, new int[] { color1,
						color2 });
		// 角丸設定
		gradientDrawable.setCornerRadius(5f);
		// タイトル背景変更
		LinearLayout l = (LinearLayout ) rootview
				.findViewById(R.id.title);
		l.setBackgroundDrawable(gradientDrawable);

	}
}
