/*
 * Button listener that hands control to BrowseActivity.finishWithPath; its only state is the
 * activity reference.
 */
package com.belsanor.backup.ui;

import android.view.View;

/**
 * Click handler whose only action is returning the current path from the browse activity.
 */
final class BrowseSelectPathClickListener implements View.OnClickListener {

	private BrowseActivity activity;

	BrowseSelectPathClickListener(final BrowseActivity _activity) {
		this.activity = _activity;
	}

	@Override
	public final void onClick(View v) {
		this.activity.finishWithPath();
	}

}
