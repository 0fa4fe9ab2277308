package com.belsanor.backup.ui;

import android.text.TextUtils;

import com.belsanor.backup.widget.NameCallback;

final class BucketListInputListener implements NameCallback {

    private BucketListActivity activity;

    BucketListInputListener(final BucketListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onNameChosen(final String name) {
        // Null or empty names are ignored; a name of only spaces passes this check and reaches
        // renameBucket empty after trimming.
        if (!TextUtils.isEmpty(name)) {
            BucketListActivity.renameBucket(activity, name.trim());
        }
    }
}
