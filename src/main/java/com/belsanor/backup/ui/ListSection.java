package com.belsanor.backup.ui;

import java.util.ArrayList;

/**
 * Holds either an item list at position 0, or a bare position with null items, depending on the
 * constructor.
 */
public final class ListSection {
    final int position;
    final ArrayList items;
    private BrowseSmbSharesLoadTask task;

    public ListSection(BrowseSmbSharesLoadTask task, ArrayList items) {
        this.task = task;
        this.position = 0;
        this.items = items;
    }

    public ListSection(BrowseSmbSharesLoadTask task, int position) {
        this.task = task;
        this.position = position;
        this.items = null;
    }
}
