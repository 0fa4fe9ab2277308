/*
 * Static UI helpers that open the main screen, supply a default title, wire an activity's sliding
 * info panel, format the next backup run and style progress bars. Both format methods call
 * AlarmScheduler.calculateNextRun afresh each time, so each reflects the clock at the moment it is
 * called.
 */
package com.belsanor.backup.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.belsanor.backup.model.DaysOfWeek;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.ui.MainActivity;

import java.util.Calendar;

public final class UiUtils {
	
	private UiUtils() { }
	
	public static void startMainActivity(final Context context) {
		final Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP finishes any activities above an existing MainActivity in the task instead of
		// stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	/**
	 * If given value is not empty then returns the given value
	 * or returns 'Untitled'.
	 * @param title actual title value
	 * @return non-null non-empty string
	 */
	public static String getTitleOrUntitled(final Context context, final String title) {
		// A null or empty title both give the platform's "untitled" string.
		return TextUtils.isEmpty(title) ?
				context.getString(android.R.string.untitled) : title;
	}

	public static void setupInfoPanel(final Activity activity, 
			final int infoBarTextId, final int infoBarTitleId,
			final int panelTitleId, final String panelDescription) {
		
		// Initialize info ticker
		final TextView infoBarTitle = (TextView) activity.findViewById(R.id.info_bar_text_title);
		// The activity's layout must contain info_bar_text_title and info_panel_wrapper; otherwise
		// findViewById returns null and these calls throw.
		infoBarTitle.setText(infoBarTextId);
		
		final SlidingDrawer infoAccPanel = (SlidingDrawer) activity.findViewById(R.id.info_panel_wrapper);
		// The open listener gets the description and both title ids, while the close listener gets
		// only the bar text id, which is presumably what it restores.
		infoAccPanel.setOnDrawerOpenListener(
				new InfoBarOpenListener(activity, panelDescription,
						panelTitleId, infoBarTitleId));
		infoAccPanel.setOnDrawerCloseListener(
				new InfoBarCloseListener(activity, infoBarTextId));
	}
	
	public static String formatNextRunDate(final Context context, 
			final int hour, final int minute, final DaysOfWeek daysOfWeek) {
		final Calendar calendar = AlarmScheduler.calculateNextRun(hour, minute, daysOfWeek);
		return calendar == null ? "" : DateUtils.formatDateTime(context,
				calendar.getTimeInMillis(),
				DateUtils.FORMAT_SHOW_TIME | 
				DateUtils.FORMAT_SHOW_DATE);
	}

	public static String formatNextRunTime(final Context context,
			final int hour, final int minute, final DaysOfWeek daysOfWeek) {
		final Calendar calendar = AlarmScheduler.calculateNextRun(hour, minute, daysOfWeek);
		// The pattern depends on the user's 24-hour setting: a 24-hour pattern, or a 12-hour
		// pattern with an am/pm marker.
		final String format = DateFormat.is24HourFormat(context) ? "kk:mm" : "h:mmaa";
		return calendar == null ? "" : (String) DateFormat.format(format, calendar);
	}
	
	public static void applyProgressDrawable(final Resources resources, final ProgressBar progressBar) {
		//Setup progressbar view properly
		final Drawable background = resources.getDrawable(R.drawable.progress_bar_bacground);
		final Drawable progress = resources.getDrawable(R.drawable.progress_bar_progress);
		// Left gravity with horizontal clipping reveals the bar from the left in proportion to the
		// drawable's level.
		final ClipDrawable progressClip = new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		final LayerDrawable drawable = new LayerDrawable(new Drawable[] {background, progressClip });
		// ProgressBar finds its layers by these ids. The background layer comes first so it is
		// drawn under the clipped progress layer.
		drawable.setId(0, android.R.id.background);
		drawable.setId(1, android.R.id.progress);
		progressBar.setProgressDrawable(drawable);
	}
}
