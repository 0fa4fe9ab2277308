/*
 * View click handler that links one QuickActionPopup item to BucketsActivity's restore dialog.
 * Both references are fixed at construction.
 */
package com.belsanor.backup.ui;

import android.view.View;

import lib.quickaction.popup.QuickActionPopup;

final class QuickRestoreListener implements View.OnClickListener {

    private BucketsActivity activity;
    /**
     * Kept so that the click can close the popup it came from.
     */
    private final QuickActionPopup popup;

    QuickRestoreListener(final BucketsActivity activity, final QuickActionPopup popup) {
        this.activity = activity;
        this.popup = popup;
    }

    /**
     * The popup closes before the restore is requested; the clicked view itself is not used.
     */
    public final void onClick(final View v) {
        popup.dismiss();
        activity.showRestoreDialog();
    }
}
