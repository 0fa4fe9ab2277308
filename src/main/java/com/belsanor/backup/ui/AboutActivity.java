package com.belsanor.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Window;

import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.billing.PurchaseDatabase;
import com.belsanor.backup.license.License;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.service.BillingService;
import com.belsanor.backup.util.Tracker;

import java.util.Locale;

public class AboutActivity extends PreferenceActivity {
    static final String TAG = AboutActivity.class.getSimpleName();

    private AboutBillingObserver purchaseObserver;
    private Handler handler;
	private BillingService billingService;
	
    /**
     * The order of the checks matters: a Cisco or Amazon license wins over the paid check. Only a
     * paid license without premium gets the layout with the purchase entry.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        License license = ((BackupApplication)getApplicationContext())
                .getBackupEngine();
        if (license.isCisco()) {
            addPreferencesFromResource(R.xml.about_cisco);
        } else if (license.isAmazon()) {
            addPreferencesFromResource(R.xml.about_amazon);
        } else if (license.isPaid() && !license.hasPurchasedPremium()) {
            addPreferencesFromResource(R.xml.about_google_purchase);
        } else {
            addPreferencesFromResource(R.xml.about_google);
        }

        Tracker.getInstance(this).trackPageView("/About");
        String version = license.describeVersion();
        // Every one of the four layouts must contain "about_version", or this line throws.
        findPreference("about_version").setSummary(version);
        
        // Purchase support
        handler = new Handler();
        // The Handler is made in onCreate, so the observer's callbacks are posted to the main
        // thread.
        purchaseObserver = new AboutBillingObserver(this, this, handler);
        
        // This BillingService belongs to this activity and is unbound in onDestroy.
        billingService = new BillingService();
		billingService.setContext(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	 if (billingService != null) {
             billingService.unbindMarketService();
         }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The observer is registered only between onStart and onStop, so purchase callbacks reach
        // only a visible screen.
        PurchaseDatabase.register(purchaseObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PurchaseDatabase.unregister();
    }
    

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
       if ("purchase".equals(preference.getKey())) {
	        // Dialog 1 is shown when checkBillingSupported returns false, and dialog 2 when
	        // requestPurchase returns false. The ids match the cases in onCreateDialog.
	        if (!billingService.checkBillingSupported()) {
	            showDialog(1);
	        } else if (!billingService.requestPurchase("premium")) {
	            showDialog(2);
	        }
        }

       // The superclass handles every click, including purchase clicks.
       return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    

    /**
     * Called by the activity when it needs a new dialog to be created. This happens, for example,
     * when we call {@link android.app.Activity#showDialog(int)}.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids return null.
        Dialog dialog = null;
        switch (id) {
            case 1:
                dialog = createBillingDialog(R.string.billing_cannot_connect_title,
                        R.string.billing_cannot_connect_message);
                break;
            case 2:
                dialog = createBillingDialog(R.string.billing_not_supported_title,
                        R.string.billing_not_supported_message);
                break;
        }
        return dialog;
    }

    /**
     * Creates and returns a dialog for an error message to the user.
     *
     * @param titleId    a string ID for the title of the dialog
     * @param messageId  a string ID for the message of the dialog
     * @return a dialog
     */
    private Dialog createBillingDialog(int titleId, int messageId) {
        String helpUrl = replaceLanguageAndRegion(getString(R.string.billing_help_url));
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled. The user must choose OK, which goes to
        // FinishClickListener, or learn more, which opens the help URI.
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new FinishClickListener(this))
                .setNegativeButton(R.string.billing_learn_more, new OpenUriClickListener(this, helpUri));
        return builder.create();
    }

    /**
     * Replaces the language and/or country of the device into the given string.
     * The pattern "%lang%" will be replaced by the device's language code and the pattern
     * "%region%" will be replaced with the device's country code.
     *
     * @param str the string to replace the language/country within
     * @return a string containing the local language and region codes
     */
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            // With locale en_US, "%lang%" becomes "en" and "%region%" becomes "us".
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }
}
