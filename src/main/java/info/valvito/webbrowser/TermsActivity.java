/*
 * Shows the terms screen and launches the browser service once the user agrees. Agreeing stores a
 * "terms" flag, turns a shared-text launch into one carrying a URI as its data, and forwards the
 * launching intent to MainService before closing. Disagreeing only closes the screen. Every
 * onCreate also writes a fixed "homepage" value through AppUtil's preferences, before either
 * button is pressed.
 */
package info.valvito.webbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

public class TermsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_activity_main);

		Button AgreeBtn = (Button) findViewById(R.id.button_agree);
		final Button DisAgreeBtn = (Button) findViewById(R.id.button_disagree);

		AgreeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// commit() writes synchronously, so the flag is on disk before the service is
				// started below.
				SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("terms", true);
				editor.commit();

				Context mContext = getApplicationContext();

				Intent intent = getIntent();
				String action = intent.getAction();
				// For a share, the shared text itself is parsed as a URI and set as data on the
				// same launching intent, so the intent forwarded below carries it as its data.
				if (Intent.ACTION_SEND.equals(action)) {
					// 共有ウェブリンクから開く機能
					CharSequence ext = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
					if (ext != null) {
						Uri uri = Uri.parse(ext.toString());
						intent.setData(uri);
					}
				}

				// 外部受信するとき,サービスにURLを渡す
				Intent Serviceintent = new Intent(mContext, MainService.class);
				Serviceintent.setAction("info.valvito.webbrowser.ACTION_SHOW_WINDOW");
				Serviceintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The whole launching intent travels nested as an extra, and first_launch is
				// always true on this path.
				Serviceintent.putExtra("intent_data", intent);
				Serviceintent.putExtra("first_launch", true);
				mContext.startService(Serviceintent);

				finish();

			}
		});

		DisAgreeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// This runs on every onCreate, whatever the user later chooses.
		SharedPreferences pref = AppUtil.getSharedPreferences(TermsActivity.this);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("homepage", "Valvito Home");
		edit.commit();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
