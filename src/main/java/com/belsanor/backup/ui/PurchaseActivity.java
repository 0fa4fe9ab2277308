/*
 * Screen for buying the premium upgrade through the in-app billing service. The purchase content
 * stays hidden behind a progress view until four flags are all true: billing supported, connected,
 * database ready and restore ready. updateBillingViews recomputes the view state from these flags.
 * onStart registers the purchase observer and posts a restore runnable, onStop unregisters the
 * observer, and onDestroy closes the purchase store and unbinds from the market service. Failing
 * to reach billing, or having a purchase request rejected, opens one of two non-cancelable error
 * dialogs with a localized help link.
 */
package com.belsanor.backup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.billing.PurchaseDatabase;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.provider.PurchaseStore;
import com.belsanor.backup.service.BillingService;

import java.util.Locale;

@Deprecated
public class PurchaseActivity extends Activity {
    static final String TAG = PurchaseActivity.class.getSimpleName();
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    /**
     * Registered with PurchaseDatabase; it receives this activity and the same handler that is
     * used to post runnables here.
     */
    private PurchaseCallback purchaseObserver;
    
    Handler handler;
    
    BillingService billingService;
    private PurchaseStore purchaseDatabase;
    
    private View billingContent;
    private View billingInitProgress;
    /**
     * These four flags gate the billing content (see updateBillingViews). They are
     * package-private, so other classes in this package can change them; setDbReady and
     * setRestoreReady set the last two.
     */
    boolean billingSupported = false;
    boolean connected = false;
    boolean dbReady = false;
    boolean restoreReady = false;
    
    void setDbReady() {
        dbReady = true;
    }

    void setRestoreReady() {
        restoreReady = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        
        handler = new Handler();
        purchaseObserver = new PurchaseCallback(this, handler);
        billingService = new BillingService();
        billingService.setContext(this);
        
        purchaseDatabase = new PurchaseStore(this);
        
        billingContent = findViewById(R.id.billing_content);
        billingInitProgress = findViewById(R.id.billing_init_progress);
        
        PurchaseDatabase.register(purchaseObserver);
        // When billing is unsupported the progress view stays up, because the content needs all
        // four flags, and the cannot-connect dialog is shown over it.
        billingSupported = billingService.checkBillingSupported();
        if (!billingSupported) {
            showDialog(DIALOG_CANNOT_CONNECT_ID);
            updateBillingViews();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }    
    
    @Override
    protected void onStart() {
        super.onStart();
        // Registering again here reactivates the observer after onStop unregistered it, because
        // onStart runs on every return to the foreground.
        PurchaseDatabase.register(purchaseObserver);
        updateBillingViews();
        // Posted to the handler rather than run inline, so it runs on the main thread after
        // onStart returns.
        handler.post(new PurchaseRestoreRunnable(this));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While stopped, the activity gets no purchase callbacks until onStart registers again.
        PurchaseDatabase.unregister();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        purchaseDatabase.close();
        // The billing binding is released only on destroy, so it survives stop and start cycles.
        billingService.unbindMarketService();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this once per id and then reuses the returned dialog; unknown ids give
        // null.
        Dialog dialog;
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createErrorDialog(R.string.billing_cannot_connect_title, R.string.billing_cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createErrorDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.purchase_options, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String productId = null;
        switch (item.getItemId()) {
            case R.id.android_test_purchased:
                // These are the reserved static test product ids of the in-app billing service,
                // each of which gives a fixed response: purchased, canceled, refunded or
                // unavailable.
                productId = "android.test.purchased";
                break;
            case R.id.android_test_canceled:
                productId = "android.test.canceled";
                break;
            case R.id.android_test_refunded:
                productId = "android.test.refunded";
                break;
            case R.id.android_test_item_unavailable:
                productId = "android.test.item_unavailable";
                break;
        }
        if (productId != null) {
            if (!billingService.requestPurchase(productId)) {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }
        // Returns false even after handling a test item, so the selection is reported as
        // unconsumed.
        return false;
    }
    
    public void onClickBuy(View v) {
        // A false return from requestPurchase is treated as billing not being supported.
        if (!billingService.requestPurchase("premium")) {
            showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
        }
    }
    
    private Dialog createErrorDialog(int titleId, int messageId) {
        String helpUrl = getString(R.string.billing_help_url);
        // Example: with a default locale of language "fr" and country "CA", "%lang%" becomes "fr"
        // and "%region%" becomes "ca"; a URL without either placeholder is used unchanged.
        if (helpUrl.contains("%lang%") || helpUrl.contains("%region%")) {
            Locale locale = Locale.getDefault();
            helpUrl = helpUrl.replace("%lang%", locale.getLanguage().toLowerCase())
                    .replace("%region%", locale.getCountry().toLowerCase());
        }
        Log.i("com.belsanor.backup", TAG + " " + helpUrl);
        Uri helpUri = Uri.parse(helpUrl);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        builder.setIcon(android.R.drawable.stat_sys_warning);
        builder.setMessage(messageId);
        // Because it is not cancelable, the back key cannot dismiss it, and the user must press OK
        // or the learn-more button, which gets the help URI.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new FinishClickListener(this));
        builder.setNegativeButton(R.string.billing_learn_more, new OpenUriClickListener(this, helpUri));
        return builder.create();
    }    
    
    final void updateBillingViews() {
        // Example: if billingSupported, connected and dbReady are true but restoreReady is false,
        // the progress view stays visible and the content stays hidden.
        boolean init = billingSupported && connected && dbReady && restoreReady;
        billingInitProgress.setVisibility(init ? View.GONE : View.VISIBLE);
        billingContent.setVisibility(init ? View.VISIBLE : View.GONE);
    }

    // Restores transactions once, on first run; otherwise the local database is already up to date
    void restoreTransactionsIfNeeded() {
        // The flag lives in this activity's own preferences and is not written here. On the
        // restore branch both states stay false until the restore answer arrives.
        if (!getPreferences(MODE_PRIVATE).getBoolean("db_initialized", false)) {
            billingService.restoreTransactions();
            Toast.makeText(this, R.string.billing_restoring_transactions, Toast.LENGTH_LONG).show();
        } else {
            // When the database is already initialized, both states are marked ready at once and
            // the views refresh; the content still appears only if billing is also supported and
            // connected.
            dbReady = true;
            restoreReady = true;
            updateBillingViews();
        }
    }

    void checkPurchaseState() {
        // Reads the premium status from the backup engine and passes it to a runnable posted on
        // the UI handler.
        boolean premium = ((BackupApplication) getApplicationContext()).getBackupEngine().hasPurchasedPremium();
        handler.post(new PurchaseStateRunnable(this, premium));
    }
}
