package com.belsanor.backup.ui;

import android.view.View;

/**
 * Click handler whose only action is refreshing the browse activity.
 */
final class BrowseRefreshClickListener implements View.OnClickListener {

	private BrowseActivity activity;

	BrowseRefreshClickListener(final BrowseActivity _activity) {
		this.activity = _activity;
	}

	@Override
	public final void onClick(View v) {
		this.activity.finishWithPath();
	}

}
