package com.belsanor.backup.ui;

import android.view.View;

import com.belsanor.backup.model.ConfigEntity;
import com.belsanor.backup.pro.R;

final class TransportConfigQuickActionListener implements View.OnClickListener {

    private TransportConfigsAdapter adapter;
    private final ConfigEntity config;

    TransportConfigQuickActionListener(final TransportConfigsAdapter adapter, final ConfigEntity config) {
        this.adapter = adapter;
        this.config = config;
    }

    public final void onClick(final View v) {
        final TransportConfigsActivity activity = adapter.activity;
        // One popup per click with three entries, added in this order; every entry's listener gets
        // the config item and the popup.
        final a.a.a.e quickAction = new a.a.a.e(v);
        quickAction.c();

        final a.a.a.c view = new a.a.a.c();
        view.a(activity.getResources().getDrawable(R.drawable.ic_quick_action_view));
        view.a(new TransportConfigViewClickListener(activity, config, quickAction));
        quickAction.a(view);

        final a.a.a.c edit = new a.a.a.c();
        edit.a(activity.getResources().getDrawable(R.drawable.ic_quick_action_edit));
        edit.a(new TransportConfigEditClickListener(activity, config, quickAction));
        quickAction.a(edit);

        final a.a.a.c delete = new a.a.a.c();
        delete.a(activity.getResources().getDrawable(R.drawable.ic_quick_action_delete));
        delete.a(new TransportConfigDeleteClickListener(activity, config, quickAction));
        quickAction.a(delete);

        quickAction.d();
    }
}
