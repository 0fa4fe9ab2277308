package com.belsanor.backup.ui;

import android.view.View;

/**
 * Same action as BrowseRefreshClickListener: it only calls refresh on the activity.
 */
final class BrowseReloadClickListener implements View.OnClickListener {

	private BrowseActivity activity;

	BrowseReloadClickListener(final BrowseActivity _activity) {
		this.activity = _activity;
	}

	@Override
	public final void onClick(View v) {
		this.activity.finishWithPath();
	}

}
