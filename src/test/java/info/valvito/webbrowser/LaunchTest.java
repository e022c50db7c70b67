package info.valvito.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	@After
	public void tearDown() {
		AppDriver.tearDown();
	}

	@Test
	public void firstRunShowsTermsThenBrowser() {
		AppDriver.launch(AppDriver.launcherIntent());
		TermsActivity terms = AppDriver.startNext(TermsActivity.class);
		terms.findViewById(R.id.button_agree).performClick();
		Intent service = AppDriver.nextService();
		assertTrue(service.getBooleanExtra("first_launch", false));
		MainService s = AppDriver.startService(service);
		AppDriver.launch(AppDriver.launcherIntent());
		WebViewActivity browser = AppDriver.startNext(WebViewActivity.class);
		assertEquals("Valvito Home", browser.mUriEditText.getText().toString());
	}
}
