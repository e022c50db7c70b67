/*
 * Settings dialog that lets the user pick either the default home page or a custom URL and stores
 * the choice as a single string. The constructor reads the saved value to set the summary and
 * keeps a custom URL in mDefault. onCreateDialogView uses mDefault to preselect a radio button and
 * fill the URL field. onDialogClosed writes the choice back and updates mDefault for the next
 * opening.
 */
package info.valvito.webbrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

public class HPDialogPreference extends DialogPreference {

	View mView;
	EditText mEditText;
	RadioButton mMocaButton;
	RadioButton mCustomButton;
	Context mContext;
	/**
	 * Null means the default home page is selected; otherwise it holds the custom URL shown when
	 * the dialog opens.
	 */
	String mDefault;

	public HPDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		SharedPreferences settings = AppUtil.getSharedPreferences(mContext);
		String value = settings.getString(Define.PRE_HOMEPAGE, null);

		if(value != null) {
			setSummary(value);
			if(!value.equals(Define.PRE_HOMEPAGE_VALVITO)) {	// custom home page
				mDefault = value;
			}
		}
		else {
			setSummary(Define.PRE_HOMEPAGE_VALVITO);
		}
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.hp_preference, null);

		// Default home page: hide the URL field while it is selected
		mMocaButton = (RadioButton) mView.findViewById(R.id.valvito);
		mMocaButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					mEditText.setVisibility(View.GONE);
				}
				else {
					mEditText.setVisibility(View.VISIBLE);
				}
			}
		});

		mCustomButton = (RadioButton) mView.findViewById(R.id.custom);

		mEditText = (EditText) mView.findViewById(R.id.custom_url);

		// Current value
		if(mDefault != null) {
			// mEditText must be looked up before these setChecked calls, because checking the
			// default button fires the listener above, which touches mEditText.
			mCustomButton.setChecked(true);
			mEditText.setText(mDefault);
		}
		else {
			mMocaButton.setChecked(true);
			mEditText.setText("http://");
		}

		return mView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		String newValue;

		if(positiveResult) {
			newValue = Define.PRE_HOMEPAGE_VALVITO;
			mDefault = null;
			if(mCustomButton.isChecked()) {
				newValue = mEditText.getText().toString();
				mDefault = newValue;
			}
			setSummary(newValue);
			// persistString writes under this preference's own key, while the constructor reads
			// back Define.PRE_HOMEPAGE, so the two match only when the preference is declared with
			// that key.
			persistString(newValue);
		}

		super.onDialogClosed(positiveResult);
	}
}
