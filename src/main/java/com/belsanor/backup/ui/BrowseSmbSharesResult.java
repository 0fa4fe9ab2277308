/*
 * Carries the outcome of a BrowseSmbSharesLoadTask back to its caller: an item list or a status
 * code, never both. The task reference is stored but never read here.
 */
package com.belsanor.backup.ui;

import java.util.ArrayList;

/**
 * Holds either an item list with status 0, or a bare status with null items, depending on the
 * constructor.
 */
public final class BrowseSmbSharesResult {
    final int status;
    final ArrayList items;
    private BrowseSmbSharesLoadTask task;

    public BrowseSmbSharesResult(BrowseSmbSharesLoadTask task, ArrayList items) {
        this.task = task;
        this.status = 0;
        this.items = items;
    }

    public BrowseSmbSharesResult(BrowseSmbSharesLoadTask task, int status) {
        this.task = task;
        this.status = status;
        this.items = null;
    }
}
