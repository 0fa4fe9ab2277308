/*
 * Sets up a Robolectric device and drives the app's task screens from tests as a user would.
 * setUpDevice should run first: it mounts external storage and backs the contacts and user
 * dictionary authorities with TableProvider, and saveSdcardTask then saves a task through the
 * application's content resolver. start builds an activity from an intent, and click finds a
 * visible TextView by its exact text and clicks it or its nearest clickable ancestor. idle,
 * waitFor and nextStarted pump the main looper so that posted and background results become
 * visible before the test checks them.
 */
package com.belsanor.backup.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsanor.backup.config.SdcardConfig;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.model.DaysOfWeek;

import host.TableProvider;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Drives the task screens the way a user does: starts the activity an intent names, clicks by
 * the text shown on screen and lets posted and background work finish.
 */
final class TaskScreenDriver {

	private TaskScreenDriver() {
	}

	/** SD card mounted, and the contacts and user dictionary providers present on the device. */
	static void setUpDevice() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.android.providers.host";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.publicSourceDir = "/system/app/HostProviders.apk";
		String[] authorities = { "com.android.contacts", "user_dictionary" };
		pi.providers = new ProviderInfo[authorities.length];
		for (int i = 0; i < authorities.length; i++) {
			ProviderInfo provider = new ProviderInfo();
			provider.authority = authorities[i];
			provider.packageName = pi.packageName;
			provider.name = TableProvider.class.getName();
			pi.providers[i] = provider;
			// Registering the provider makes resolver calls on this authority reach a
			// TableProvider; the ProviderInfo entries only make the same providers appear in the
			// installed package's info.
			Robolectric.setupContentProvider(TableProvider.class, authorities[i]);
		}
		// Package-manager queries see the package, with both providers, only after this install.
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	/** A saved SD card task writing into the given folder, backing up the user dictionary. */
	static BackupTask saveSdcardTask(String name, int hour, int days, File folder) throws Exception {
		SdcardConfig config = new SdcardConfig();
		config.setName(name);
		config.setDirectory(folder.getPath());
		BackupTask task = new BackupTask();
		task.displayName = name;
		task.alarmHour = hour;
		task.daysOfWeek = new DaysOfWeek(days);
		task.transportInfo.setConfig(config);
		task.save(RuntimeEnvironment.getApplication().getContentResolver());
		task.resetEntity(RuntimeEnvironment.getApplication().getContentResolver(), EntityType.DICTIONARY, true);
		return task;
	}

	static <T extends Activity> T start(Intent intent) throws Exception {
		// The intent must name a component, or getComponent gives null and this line throws;
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		@SuppressWarnings("unchecked")
		T activity = (T) Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	static Intent nextStarted() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent[] found = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call yields the next
		// started intent; the one-element array carries it out of the lambda, and waitFor's 30 s
		// limit applies.
		waitFor(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
		return found[0];
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs posted work until the condition holds; background tasks get up to thirty seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is tried after each idle and before the deadline is checked, so a
		// condition that is already true returns even late; the 50 ms sleep gives background
		// threads time to post.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/** Clicks the visible view showing the string, or its nearest clickable parent. */
	static void click(Activity activity, int text) {
		// text is a string resource id; the whole decor view is searched, not only the content
		// view.
		click(activity.getWindow().getDecorView(), activity.getString(text));
	}

	static void click(View root, String text) {
		if (!clickText(root, text)) {
			throw new AssertionError("nothing shows " + text);
		}
		// A click usually posts work such as listeners or a new activity, so the looper is idled
		// before returning.
		idle();
	}

	private static boolean clickText(View view, String text) {
		// An invisible or gone view hides its whole subtree, so its children are not searched.
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		// The whole text must match exactly: a button showing "Save" is found by "Save" but not by
		// "save" or "Sav".
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			View target = view;
			// Climbs to the first clickable ancestor, so a label inside a clickable row clicks the
			// row; performClick returns false when no listener ran, and the search then goes on to
			// later views.
			while (!target.isClickable() && target.getParent() instanceof View) {
				target = (View) target.getParent();
			}
			return target.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (clickText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static String text(Activity activity, int id) {
		// Throws NullPointerException if no view has the id and ClassCastException if that view is
		// no TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Replaces the text in one step, not key by key; text watchers still see the change.
	 */
	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}
}
