/*
 * Stand-in for the rating-prompt library jp.co.recruit_mp.android.rmp_appirater (android-RMP-Appirater),
 * which no registry serves. Written from its one caller, WebViewActivity.displayValueDialog: only
 * appLaunched(Context, ShowRateDialogCondition, Options), the ShowRateDialogCondition interface and
 * the Options class.
 *
 * appLaunched counts launches (all, and for the running version code), keeps the first launch
 * date, the rate and reminder click dates and "don't show again" in its own SharedPreferences,
 * asks the condition and, when it answers true, shows an AlertDialog with the Options message:
 * rate opens the store page, remind later stores the reminder date, no thanks stores
 * don't-show-again.
 */
package jp.co.recruit_mp.android.rmp_appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Date;

public class RmpAppirater {
	private static final String PREF_NAME = "rmp_appirater";
	private static final String PREF_LAUNCH_COUNT = "launch_count";
	private static final String PREF_THIS_VERSION_LAUNCH_COUNT = "this_version_launch_count";
	private static final String PREF_FIRST_LAUNCH_DATE = "first_launch_date";
	private static final String PREF_VERSION_CODE = "version_code";
	private static final String PREF_PREVIOUS_VERSION_CODE = "previous_version_code";
	private static final String PREF_RATE_CLICK_DATE = "rate_click_date";
	private static final String PREF_REMINDER_CLICK_DATE = "reminder_click_date";
	private static final String PREF_DO_NOT_SHOW_AGAIN = "do_not_show_again";

	/*
	 * Decides whether the rating dialog is shown; dates the user never set are null.
	 */
	public interface ShowRateDialogCondition {
		boolean isShowRateDialog(long appLaunchCount, long appThisVersionCodeLaunchCount,
				long firstLaunchDate, int appVersionCode, int previousAppVersionCode,
				Date rateClickDate, Date reminderClickDate, boolean doNotShowAgain);
	}

	/*
	 * Texts of the dialog; null means the default text.
	 */
	public static class Options {
		private String mTitle;
		private String mMessage;
		private String mRateButtonText;
		private String mRemindButtonText;
		private String mCancelButtonText;

		public Options(String title, String message, String rateButtonText,
				String remindButtonText, String cancelButtonText) {
			mTitle = title;
			mMessage = message;
			mRateButtonText = rateButtonText;
			mRemindButtonText = remindButtonText;
			mCancelButtonText = cancelButtonText;
		}
	}

	public static void appLaunched(final Context context, ShowRateDialogCondition condition,
			Options options) {
		final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// A new version code starts its own launch count and remembers the one before it.
		int storedVersionCode = prefs.getInt(PREF_VERSION_CODE, -1);
		long thisVersionCount = prefs.getLong(PREF_THIS_VERSION_LAUNCH_COUNT, 0);
		int previousVersionCode = prefs.getInt(PREF_PREVIOUS_VERSION_CODE, -1);
		if (storedVersionCode != versionCode) {
			previousVersionCode = storedVersionCode;
			thisVersionCount = 0;
			editor.putInt(PREF_PREVIOUS_VERSION_CODE, previousVersionCode);
			editor.putInt(PREF_VERSION_CODE, versionCode);
		}

		long launchCount = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
		thisVersionCount++;
		long firstLaunchDate = prefs.getLong(PREF_FIRST_LAUNCH_DATE, 0);
		if (firstLaunchDate == 0) {
			firstLaunchDate = System.currentTimeMillis();
			editor.putLong(PREF_FIRST_LAUNCH_DATE, firstLaunchDate);
		}
		editor.putLong(PREF_LAUNCH_COUNT, launchCount);
		editor.putLong(PREF_THIS_VERSION_LAUNCH_COUNT, thisVersionCount);
		editor.commit();

		Date rateClickDate = toDate(prefs.getLong(PREF_RATE_CLICK_DATE, 0));
		Date reminderClickDate = toDate(prefs.getLong(PREF_REMINDER_CLICK_DATE, 0));
		boolean doNotShowAgain = prefs.getBoolean(PREF_DO_NOT_SHOW_AGAIN, false);

		if (!condition.isShowRateDialog(launchCount, thisVersionCount, firstLaunchDate,
				versionCode, previousVersionCode, rateClickDate, reminderClickDate, doNotShowAgain)) {
			return;
		}

		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
		String title = options.mTitle != null ? options.mTitle : "Rate " + appName;
		String message = options.mMessage != null ? options.mMessage
				: "If you enjoy using " + appName + ", would you mind taking a moment to rate it?";
		String rate = options.mRateButtonText != null ? options.mRateButtonText : "Rate " + appName;
		String remind = options.mRemindButtonText != null ? options.mRemindButtonText : "Remind me later";
		String cancel = options.mCancelButtonText != null ? options.mCancelButtonText : "No, thanks";

		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(rate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putLong(PREF_RATE_CLICK_DATE, System.currentTimeMillis()).commit();
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName()));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				})
				.setNeutralButton(remind, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putLong(PREF_REMINDER_CLICK_DATE, System.currentTimeMillis()).commit();
					}
				})
				.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(PREF_DO_NOT_SHOW_AGAIN, true).commit();
					}
				})
				.show();
	}

	private static Date toDate(long millis) {
		return millis == 0 ? null : new Date(millis);
	}
}
