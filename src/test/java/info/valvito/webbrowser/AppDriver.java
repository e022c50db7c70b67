package info.valvito.webbrowser;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import info.valvito.stubs.BrowserBookmarkProvider;
import info.valvito.stubs.MemoProvider;
import info.valvito.stubs.StubServers;

import java.io.IOException;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/*
 * The host's part of a run, shared by the tests and the start (Start): starts the server
 * stand-ins, registers the providers a device would have, reports the top task, and builds what
 * the app starts, as Android would.
 */
public class AppDriver {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Servers up, the memo app's, the system browser's and the media store's providers registered. */
	public static void setUp() throws IOException, ReflectiveOperationException {
		// A device keeps one external files folder; each test here has its own, so the roots that
		// FileProvider caches for the process are dropped.
		java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		StubServers.start();
		StubServers.reset();
		Robolectric.buildContentProvider(MemoProvider.class).create(MemoProvider.AUTHORITY);
		Robolectric.buildContentProvider(BrowserBookmarkProvider.class).create(BrowserBookmarkProvider.AUTHORITY);
		Robolectric.buildContentProvider(info.valvito.stubs.MediaStoreProvider.class).create(info.valvito.stubs.MediaStoreProvider.AUTHORITY);
		setTopActivity("com.android.launcher.Launcher");
	}

	public static void tearDown() {
		StubServers.stop();
	}

	/** The task list MainService.onStartCommand reads: the activity a device would report on top. */
	public static void setTopActivity(String className) {
		ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
		info.topActivity = new ComponentName("com.android.launcher", className);
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(info));
	}

	/** Runs the main looper (where loopj and AsyncTask deliver) until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out; server saw " + info.valvito.stubs.StubServers.getRequests());
	}

	/** The launch: MainActivity with the given intent, until it has handed on (or finished). */
	public static MainActivity launch(Intent intent) {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitUntil(() -> activity.isFinishing() || shadowOf(app()).peekNextStartedActivity() != null
				|| shadowOf(app()).peekNextStartedService() != null
				|| org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
		return activity;
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app(), MainActivity.class);
	}

	public static Intent nextActivity() {
		return shadowOf(app()).getNextStartedActivity();
	}

	public static Intent nextService() {
		return shadowOf(app()).getNextStartedService();
	}

	/** Builds the activity the app started last (of the given class), as Android would. */
	public static <T extends Activity> T startNext(Class<T> type) {
		Intent intent = nextActivity();
		assertNotNull("nothing started", intent);
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			fail("started " + intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The floating window as MainActivity starts it (ACTION_SHOW_WINDOW carrying the launch intent). */
	public static MainService startWindow(Intent launchIntent) {
		return startService(new Intent(app(), MainService.class)
				.setAction("info.valvito.webbrowser.ACTION_SHOW_WINDOW").putExtra("intent_data", launchIntent));
	}

	/** The newest showing dialog whose content holds the view id, or null. */
	public static android.app.Dialog dialogWith(int viewId) {
		java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			android.app.Dialog d = shown.get(i);
			if (d.isShowing() && d.findViewById(viewId) != null) {
				return d;
			}
		}
		return null;
	}

	/** Builds MainService and delivers the start intent the app sent it. */
	public static MainService startService(Intent intent) {
		ServiceController<MainService> controller = Robolectric.buildService(MainService.class, intent);
		controller.create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** How many of a browser's web_area children (each tab's page view and home page) show. */
	public static int shownIn(ViewGroup area) {
		int shown = 0;
		for (int i = 0; i < area.getChildCount(); i++) {
			shown += area.getChildAt(i).getVisibility() == android.view.View.VISIBLE ? 1 : 0;
		}
		return shown;
	}

	/** The web engine loads what each tab's page view in a browser's web_area was given. */
	public static void enginesFinish(ViewGroup area) {
		for (int i = 0; i < area.getChildCount(); i++) {
			if (area.getChildAt(i) instanceof WebView) {
				WebView web = (WebView) area.getChildAt(i);
				String url = shadowOf(web).getLastLoadedUrl();
				if (url != null) {
					shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
					shadowOf(web).getWebViewClient().onPageFinished(web, url);
					shadowOf(web).pushEntryToHistory(url); // kept in the engine's history
				}
			}
		}
	}
}
