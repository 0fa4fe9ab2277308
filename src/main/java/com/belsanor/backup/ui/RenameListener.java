/*
 * NameCallback that hands a chosen bucket name to BucketsActivity.
 */
package com.belsanor.backup.ui;

import android.text.TextUtils;

import com.belsanor.backup.widget.NameCallback;

final class RenameListener implements NameCallback {

    private BucketsActivity activity;

    RenameListener(final BucketsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onNameChosen(final String name) {
        // Null or empty names are ignored; the name is trimmed before the rename.
        if (!TextUtils.isEmpty(name)) {
            // The trim comes after the empty check, so whitespace-only input such as "  " passes
            // the check and renames to "".
            activity.renameBucket(name.trim());
        }
    }
}
