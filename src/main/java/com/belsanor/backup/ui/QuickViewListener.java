/*
 * View click handler that links one QuickActionPopup item to BucketsActivity's data selection
 * dialog. Both references are fixed at construction.
 */
package com.belsanor.backup.ui;

import android.view.View;

import lib.quickaction.popup.QuickActionPopup;

final class QuickViewListener implements View.OnClickListener {

    private BucketsActivity activity;
    /**
     * Kept so that the click can close the popup it came from.
     */
    private final QuickActionPopup popup;

    QuickViewListener(final BucketsActivity activity, final QuickActionPopup popup) {
        this.activity = activity;
        this.popup = popup;
    }

    /**
     * The popup closes before the bucket's data opens; the clicked view itself is not used.
     */
    public final void onClick(final View v) {
        popup.dismiss();
        activity.showSelectDataDialog();
    }
}
