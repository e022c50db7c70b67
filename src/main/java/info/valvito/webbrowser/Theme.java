/*
 * Maps each theme name to a fixed-order array of layout resource ids and applies one array to a
 * browser window's controls. setTheme reads the "theme" preference (default "normal"), looks up
 * its array and assigns each index to a fixed control. The max button takes a different entry
 * depending on activityFlg.
 */
package info.valvito.webbrowser;

import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Theme {

	private final static boolean DEBUG = false;

	/**
	 * Index order: 0 close, 1 minimize, 2 maximize, 3 maximized state, 4 settings, 5 home, 6
	 * forward, 7 back, 8 resize handle, 9 background marker (-1). The map is wrapped as
	 * unmodifiable once the static block has filled it.
	 */
	public final static Map<String, int[]> THEME_MAP;

	static{
		final Map<String, int[]> themeMap = new HashMap<String, int[]>();

		themeMap.put(
			"normal",
				new int[] {R.layout.b_close,
						   R.layout.b_min,
						   R.layout.b_max,
						   R.layout.b_maxafter,
						   R.layout.b_setting,
						   R.layout.b_home,
						   R.layout.b_forward,
						   R.layout.b_back,
						   R.layout.b_scaling,
						   -1
						   }
		);

		themeMap.put(
			"dog",
				new int[] {R.layout.b_dog_close,
					   	   R.layout.b_dog_min,
					   	   R.layout.b_dog_max,
					   	   R.layout.b_dog_maxafter,
					   	   R.layout.b_dog_setting,
					   	   R.layout.b_dog_home,
					   	   R.layout.b_dog_forward,
					   	   R.layout.b_dog_back,
					   	   R.layout.b_dog_scaling,
						   -1
						   }
		);

		themeMap.put(
			"cat",
				new int[] {R.layout.b_cat_close,
					   	   R.layout.b_cat_min,
					   	   R.layout.b_cat_max,
					   	   R.layout.b_cat_maxafter,
					   	   R.layout.b_cat_setting,
					   	   R.layout.b_cat_home,
					   	   R.layout.b_cat_forward,
					   	   R.layout.b_cat_back,
					   	   R.layout.b_cat_scaling,
						   -1
						   }
		);

		THEME_MAP = Collections.unmodifiableMap(themeMap);
	}

	/**
	 * テーマをセットする
	 */
	public static void setTheme(boolean activityFlg,
								Context mContext,
								Button mCloseBtn,
								Button mMiniBtn,
								Button mMaxBtn,
								Button mMenuBtn,
								Button mHomeBtn,
								Button mForwardBtn,
								Button mBackBtn,
								ImageView mResizeBtn,
								ImageView mBackground) {
		String preTheme = AppUtil.getSharedPreferences(mContext)
										.getString("theme", "normal");
		// A stored name other than "normal", "dog" or "cat" gives null here, and the index on the
		// next line then throws NullPointerException.
		int[] themes = THEME_MAP.get(preTheme);

		mCloseBtn.setBackgroundResource(themes[0]);
		mMiniBtn.setBackgroundResource(themes[1]);

		// true selects the maximized-state layout (index 3), false the plain maximize layout
		// (index 2).
		if(activityFlg){
			mMaxBtn.setBackgroundResource(themes[3]);
		}else{
			mMaxBtn.setBackgroundResource(themes[2]);
		}

		mMenuBtn.setBackgroundResource(themes[4]);
		mHomeBtn.setBackgroundResource(themes[5]);
		mForwardBtn.setBackgroundResource(themes[6]);
		mBackBtn.setBackgroundResource(themes[7]);
		mResizeBtn.setImageResource(themes[8]);

		// Index 9 is -1 in all three entries; the background drawable is set to null.
		if (themes[9] == -1) {
			mBackground.setImageDrawable(null);
		} else {
			mBackground.setImageDrawable(null);
		}

	}

}
