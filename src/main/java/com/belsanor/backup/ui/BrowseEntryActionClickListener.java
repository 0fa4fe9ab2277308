/*
 * Click listener bound to one folder entry; a click asks the adapter's activity to show the delete
 * quick action anchored at the clicked view.
 */
package com.belsanor.backup.ui;

import android.view.View;

final class BrowseEntryActionClickListener implements View.OnClickListener {

	private BrowseAdapter browser;
	private final FolderItem entry;

	BrowseEntryActionClickListener(final BrowseAdapter _browser, final FolderItem _entry) {
		this.browser = _browser;
		this.entry = _entry;
	}

	@Override
	public final void onClick(final View v) {
		this.browser.activity.showDeleteQuickAction(v, this.entry);
	}

}
