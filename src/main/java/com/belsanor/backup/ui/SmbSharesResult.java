/*
 * Result of an SmbSharesLoadTask run. It holds either a list of items with status 0, or a status
 * with no list.
 */
package com.belsanor.backup.ui;

import java.util.ArrayList;

public final class SmbSharesResult {
    /**
     * The task that produced this result; nothing in this class reads it.
     */
    private SmbSharesLoadTask owner;
    final int status;
    /**
     * Raw ArrayList, so readers must cast its elements themselves.
     */
    final ArrayList items;
    /**
     * The list form fixes status at 0; the status form leaves items null.
     */
    public SmbSharesResult(SmbSharesLoadTask owner, ArrayList items) {
        this.owner = owner;
        this.status = 0;
        this.items = items;
    }
    public SmbSharesResult(SmbSharesLoadTask owner, int status) {
        this.owner = owner;
        this.status = status;
        this.items = null;
    }
}
