package info.valvito.webbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
 * The app's start (README "Start"): `mvn -q test -Dtest=Start`. Not named *Test, so the default
 * test run leaves it out. Only the host's part is done here (AppDriver): the launch intent, building
 * what the app starts, and the events a user and the web engine would deliver; it prints what each
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		AppDriver.setUp();
		try {
			AppDriver.launch(AppDriver.launcherIntent());
			TermsActivity terms = AppDriver.startNext(TermsActivity.class);
			show("Terms screen", texts(terms.getWindow().getDecorView(), new ArrayList<String>()));

			terms.findViewById(R.id.button_agree).performClick(); // the user agrees
			AppDriver.startService(AppDriver.nextService()); // the floating window
			AppDriver.launch(AppDriver.launcherIntent()); // the next start: the full-screen browser
			WebViewActivity browser = AppDriver.startNext(WebViewActivity.class);
			showBrowser("Browser", browser);

			String url = "http://www.example.com/";
			EditText box = browser.mUriEditText;
			box.setText(url); // the user types a URL and presses Enter
			box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			WebView web = browser.mHtml5WebView; // the web engine loads the page
			shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
			shadowOf(web).getWebViewClient().onPageFinished(web, url);
			shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Example Domain");
			showBrowser("Browser after typing " + url + " and the page finishing", browser);
			// the page's browse history reaches the API server before it stops
			AppDriver.waitUntil(() -> !info.valvito.stubs.StubServers.getBrowseHistoryPosts().isEmpty());
		} finally {
			AppDriver.tearDown();
		}
	}

	private static void showBrowser(String screen, WebViewActivity browser) {
		List<String> lines = new ArrayList<String>();
		lines.add("URL box: " + browser.mUriEditText.getText());
		lines.add("loading: " + shadowOf(browser.mHtml5WebView).getLastLoadedUrl());
		LinearLayout tabs = (LinearLayout) browser.findViewById(R.id.add_tab_area);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TextView title = (TextView) tabs.getChildAt(i).findViewById(R.id.title_text);
			lines.add("tab " + (i + 1) + ": " + title.getText());
		}
		show(screen, lines);
	}

	private static List<String> texts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	private static void show(String screen, List<String> lines) {
		System.out.println("== " + screen);
		for (String line : lines) {
			System.out.println("   " + line);
		}
	}
}
