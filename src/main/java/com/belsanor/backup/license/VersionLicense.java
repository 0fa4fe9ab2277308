/*
 * Lets the edition be switched at run time: two submenus write a payment and a market value into
 * private shared preferences, and every edition check reads them back on each call, so a change
 * takes effect at once.
 */
package com.belsanor.backup.license;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * License whose payment and market versions are read from the shared preferences.
 */
public final class VersionLicense extends License {

    public VersionLicense(Context context) {
        super(context);
    }

    @Override
    public final boolean isPro() {
        // Payment values match the menu ids: 1 Base (the default when unset), 2 Pro, 3 Paid.
        return readPreference("PAYMENT_VERSION",1) == 2;
    }

    @Override
    public final boolean isPaid() {
        return readPreference("PAYMENT_VERSION", 1) == 3;
    }

    @Override
    public final boolean isCisco() {
        // Market values: 4 Android (the default), 5 Amazon, 6 Cisco; at 4 both isCisco and
        // isAmazon are false, so describeVersion reports Google.
        return readPreference("MARKET_VERSION", 4) == 6;
    }

    @Override
    public final boolean isAmazon() {
        return readPreference("MARKET_VERSION", 4) == 5;
    }

    @Override
    public final void addMenuItems(Menu menu) {
        SubMenu payment = menu.addSubMenu("Payment Version");
        payment.add(0, 1, 0, "Base version");
        payment.add(0, 2, 0, "Pro version");
        payment.add(0, 3, 0, "Paid version");

        SubMenu market = menu.addSubMenu("Market Version");
        market.add(0, 4, 0, "Android");
        market.add(0, 5, 0, "Amazon");
        market.add(0, 6, 0, "Cisco");
    }

    @Override
    public final void updateMenu(Menu menu) {
        // Each item is disabled while its value is the stored one, so only the other two choices
        // in a group can be picked; e.g. with PAYMENT_VERSION unset, item 1 is disabled.
        menu.findItem(1).setEnabled(readPreference("PAYMENT_VERSION", 1) != 1);
        menu.findItem(2).setEnabled(!isPro());
        menu.findItem(3).setEnabled(!isPaid());
        menu.findItem(4).setEnabled(readPreference("MARKET_VERSION", 4) != 4);
        menu.findItem(5).setEnabled(!isAmazon());
        menu.findItem(6).setEnabled(!isCisco());
    }

    /**
     * Current payment and market versions are saved to the preferences.
     *
     * @param item  selected menu item
     */
    @Override
    public final void onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Item ids are stored as they are, which is why ids and preference values share the 1
            // to 6 numbering; any other id is ignored.
            case 1: case 2: case 3:
                savePreference("PAYMENT_VERSION", item.getItemId());
                break;
            case 4: case 5: case 6:
                savePreference("MARKET_VERSION", item.getItemId());
                break;
        }
    }

    private void savePreference(String name, int level) {
        // commit writes synchronously, so the next read already sees the new value.
        context.getSharedPreferences("com.belsanor.backup.SharedPreferences",
                Context.MODE_PRIVATE).edit().putInt(name, level).commit();
    }

    private int readPreference(String name, int defaultValue) {
        return context.getSharedPreferences("com.belsanor.backup.SharedPreferences",
                Context.MODE_PRIVATE).getInt(name, defaultValue);
    }
}
