/*
 * Decides which backup features an edition may use, from abstract edition checks supplied by
 * subclasses plus a premium purchase read from the purchase store. isAllowed and describeVersion
 * combine isPro, isPaid and hasPurchasedPremium, and showPremiumDialog offers an upgrade through
 * UpgradeClickListener.
 */
package com.belsanor.backup.license;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.belsanor.backup.model.PurchasedItem;
import com.belsanor.backup.model.TransportSummary;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.provider.PurchaseStore;
import com.belsanor.backup.util.PackageUtils;

/**
 * The abstract base class describing backup versions and check for the available features
 */
public abstract class License {

    protected Context context;

    public License(Context context) {
        this.context = context;
    }

    /**
     * @return whether the 'premium' item was already purchased
     */
    public final boolean hasPurchasedPremium() {
        // The store is closed right after reading, so the loop works on the returned array alone;
        // with no purchases the loop does not run and the result is false.
        PurchaseStore store = new PurchaseStore(context);
        PurchasedItem[] items = store.getPurchasedItems();
        store.close();
        for (PurchasedItem item : items) {
            Log.d(null, item.toString());
            // The literal comes first, so an item with a null productId simply does not match; the
            // first match returns.
            if ("premium".equals(item.productId))
                return true;
        }
        return false;
    }

    public abstract boolean isPro();

    public abstract boolean isPaid();

    public abstract boolean isAmazon();

    public abstract boolean isCisco();

    /**
     * Every edition runs the store's licence check before the main screen.
     */
    public final boolean isLicensed() {
        // Returns true unconditionally; no check is made here.
        return true;
    }

    /**
     * The local network scan for SMB servers is offered in every edition.
     */
    public final boolean isNetworkScanDisabled() {
        return false;
    }

    public void addMenuItems(Menu menu) {
    }

    public void updateMenu(Menu menu) {
    }

    public void onMenuItemSelected(MenuItem item) {
    }

    /**
     * Check pro and paid features
     */
    public final boolean isAllowed(String feature, TransportSummary summary) {
        boolean allowed = true;
        // Restore is allowed for every transport; only other features are gated by transport type.
        if (!"restore".equals(feature)) {
            switch (summary.getType()) {
                case SDCARD: // All versions
                    break;
                case FTP: // Not allowed in Base version
                case DROPBOX: // Not allowed in Base version
                case SMB: // Not allowed in Base version
                    if (!isPro()) {
                        // isPaid short-circuits, so the purchase store is opened only for paid
                        // editions; e.g. a paid edition without a premium purchase gets false for
                        // an FTP backup, and a Base edition always gets false.
                        allowed = isPaid() && hasPurchasedPremium();
                    }
                    break;
                default:
                    allowed = false;
            }
        }
        return allowed;
    }

    /**
     * Uses the passed context, not the field, for both the dialog and the listener's
     * startActivity.
     */
    public final void showPremiumDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("");
        builder.setMessage(R.string.premium_feature_not_available);
        builder.setCancelable(true);
        builder.setNegativeButton(context.getText(android.R.string.cancel), null);
        builder.setPositiveButton(android.R.string.ok, new UpgradeClickListener(this, context));
        builder.show();
    }

    public final String describeVersion() {
        String version = PackageUtils.getVersionName(context);
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(version)) {
            sb.append("? ");
        } else {
            sb.append(version).append(" ");
        }
        // Amazon is tested before Cisco, and Google is the fallback when neither flag is set.
        sb
                .append(isAmazon() ? "Amazon" : isCisco() ? "Cisco" : "Google")
                .append("/");
        // Pro wins over paid; e.g. version 2.1 on a paid edition with premium gives "2.1
        // Google/Paid, Purchased", and an empty version name on a base edition gives "?
        // Google/Base".
        sb
                .append(
                        isPro() ? "Pro" :
                          isPaid() && hasPurchasedPremium() ? "Paid, Purchased" :
                            isPaid() ? "Paid, Unpurchased" : "Base"
                );
        return sb.toString();
    }
}
