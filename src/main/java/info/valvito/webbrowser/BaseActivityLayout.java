/*
 * Styles the shared dialog title area from saved preferences. setTitle reads the "theme"
 * preference and shows the matching title image in both ImageViews, or hides both for any other
 * value. It then calls changeGradViewColor, which paints the layout with a rounded left-to-right
 * gradient built from the "focus01" and "focus02" colors.
 */
package info.valvito.webbrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Activity共通のレイアウト処理。<br>
 *
 */
public class BaseActivityLayout {

	/** Context **/
	Context mContext;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            Context
	 */
	public BaseActivityLayout(Context context) {
		mContext = context;
	}

	/**
	 * ダイアログのタイトル(アイコン)を表示するかどうかを設定する。<br>
	 * 背景色の設定処理も同時に行う。<br>
	 * 
	 * @param layout
	 *            LinearLayout
	 * @param imageView1
	 *            ImageView
	 * @param imageView2
	 *            ImageView
	 */
	public void setTitle(LinearLayout layout, ImageView imageView1,
			ImageView imageView2) {

		// テーマ情報を取得
		SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
		// A missing "theme" key reads as "normal", which matches neither branch below, so the
		// images are hidden.
		String theme = pref.getString("theme", "normal");

		// テーマの値によって表示画像を変更する
		if (theme.equals("dog")) {
			imageView1.setImageResource(R.drawable.dog_dialog_title);
			imageView2.setImageResource(R.drawable.dog_dialog_title);
		} else if (theme.equals("cat")) {
			imageView1.setImageResource(R.drawable.cat_dialog_title);
			imageView2.setImageResource(R.drawable.cat_dialog_title);
		} else {
			// INVISIBLE keeps the space the images take, so the title layout does not shift.
			imageView1.setVisibility(View.INVISIBLE);
			imageView2.setVisibility(View.INVISIBLE);
		}

		// 背景色を変更する
		changeGradViewColor(layout);
	}

	/**
	 * タイトル領域の背景色の変更を行う。<br>
	 * 
	 * @param layout
	 *            LinearLayout
	 */
	public void changeGradViewColor(LinearLayout layout) {

		// 設定値を取得
		SharedPreferences preferences = AppUtil.getSharedPreferences(mContext);
		// A hex string with its top bit set overflows Integer.parseInt, so each default is parsed
		// as a long and narrowed to int, which keeps the 32-bit color pattern.
		int color01 = preferences.getInt("focus01", (int) Long
				.parseLong("8000acff", 16));
		int color02 = preferences.getInt("focus02", (int) Long
				.parseLong("d000007f", 16));

		// 背景色を設定
		GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, new int[] { color01,
						color02 });
		gd.setCornerRadius(5f);
		layout.setBackgroundDrawable(gd);
	}

}
