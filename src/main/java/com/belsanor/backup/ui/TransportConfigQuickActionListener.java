/*
 * On each click, builds and shows a quick-action menu anchored at the clicked view. The menu has
 * view, edit and delete items for one transport configuration. Each item's listener receives the
 * activity, the config captured at construction and the menu itself.
 */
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
        // A new menu is created for every click, so no items are carried over from an earlier tap.
        final quickaction.QuickActionMenu quickAction = new quickaction.QuickActionMenu(v);
        quickAction.clear();

        final quickaction.QuickActionMenuItem view = new quickaction.QuickActionMenuItem();
        view.setIcon(activity.getResources().getDrawable(R.drawable.ic_quick_action_view));
        view.setOnClickListener(new TransportConfigViewClickListener(activity, config, quickAction));
        quickAction.addItem(view);

        final quickaction.QuickActionMenuItem edit = new quickaction.QuickActionMenuItem();
        edit.setIcon(activity.getResources().getDrawable(R.drawable.ic_quick_action_edit));
        edit.setOnClickListener(new TransportConfigEditClickListener(activity, config, quickAction));
        quickAction.addItem(edit);

        final quickaction.QuickActionMenuItem delete = new quickaction.QuickActionMenuItem();
        delete.setIcon(activity.getResources().getDrawable(R.drawable.ic_quick_action_delete));
        delete.setOnClickListener(new TransportConfigDeleteClickListener(activity, config, quickAction));
        quickAction.addItem(delete);

        // Items appear in the order they were added: view, edit, delete.
        quickAction.show();
    }
}
