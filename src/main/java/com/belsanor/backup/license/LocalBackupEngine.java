/*
 * A License whose flags are fixed. isPro always returns true, and isPaid and the two other flags
 * always return false. Only the context is passed up to License.
 */
package com.belsanor.backup.license;

import android.content.Context;

/**
 * License of the release build: the Pro version for the Android market.
 */
public final class LocalBackupEngine extends License {

    public LocalBackupEngine(Context context) {
        super(context);
    }

    @Override
    public final boolean isPro() {
        return true;
    }

    @Override
    public final boolean isPaid() {
        return false;
    }

    @Override
    public final boolean isAmazon() {
        return false;
    }

    @Override
    public final boolean isCisco() {
        return false;
    }
}
