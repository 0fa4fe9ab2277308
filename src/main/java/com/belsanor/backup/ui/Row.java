package com.belsanor.backup.ui;

import java.util.ArrayList;

public final class Row {
    private SmbSharesLoadTask owner;
    final int count;
    final ArrayList items;
    /**
     * The list form fixes count at 0; the count form leaves items null.
     */
    public Row(SmbSharesLoadTask owner, ArrayList items) {
        this.owner = owner;
        this.count = 0;
        this.items = (ArrayList) items;
    }
    public Row(SmbSharesLoadTask owner, int count) {
        this.owner = owner;
        this.count = count;
        this.items = null;
    }
}
