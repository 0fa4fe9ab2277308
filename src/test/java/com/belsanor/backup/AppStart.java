/*
 * Drives the app's first two screens under Robolectric. It builds the launcher activity from the
 * package's own launch intent, clicks its Accept button, builds whichever activity that click
 * started, and gives it time to finish its work before capturing it. show lays out the window at a
 * fixed 480 by 800, writes the drawn pixels as a PNG and prints the visible text, while click
 * searches the view tree for a button by its label. Native graphics mode is what makes the drawn
 * bitmap carry real pixels.
 */
package com.belsanor.backup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belsanor.backup.ui.LaunchActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher screen under Robolectric: saves a PNG of each screen it reaches under
 * target/screens/ and prints what each screen shows. Run with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity eula = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
		show(eula, "1-eula");
		click(eula, "Accept");
		// Robolectric records the started activity instead of launching it, so the test builds it
		// from the recorded intent's component; if the click started nothing, next is null and the
		// following step fails.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity license = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Twenty rounds of a 100 ms sleep and a main-looper idle give work running off the main
		// thread about two seconds to post its results before the capture.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		show(license, "2-license");
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Exact measure specs force the 480 by 800 size whatever the views request, so the layout
		// matches the bitmap it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// mkdirs leaves an existing directory alone, so repeated runs overwrite PNGs of the same
		// name.
		dir.mkdirs();
		File png = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + png.getPath() + ")");
		print(root);
	}

	private static void print(View view) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String text = ((TextView) view).getText().toString().replaceAll("\\s+", " ");
			// Runs of whitespace collapse to one space; buttons print in brackets and in full,
			// while other text is cut to 200 characters plus an ellipsis.
			System.out.println((view instanceof Button ? "[" + text + "]" : text.length() > 200 ? text.substring(0, 200) + "..." : text));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}

	private static boolean click(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			// A matching button whose performClick returns false does not end the search; the
			// parent's loop goes on to later siblings.
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (click(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	private static void click(Activity activity, String text) {
		// The search starts at the decor view, so any button in the window counts, and the test
		// fails when none was clicked.
		if (!click(activity.getWindow().getDecorView(), text)) throw new AssertionError("no button " + text);
	}
}
