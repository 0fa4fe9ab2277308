package com.belsanor.backup.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.pro.R;

public class LicenseActivity extends Activity {

    // Replace with the application's own random salt
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0 };

   
    /**
     * Both are created only on the checking branch of onCreate and stay null otherwise, hence the
     * null check in onDestroy.
     */
    private com.android.vending.licensing.LicenseCheckerCallback licenseCallback;
    private com.android.vending.licensing.LicenseChecker licenseChecker;

    ProgressBar progressBar;
    TextView statusText;
    Button checkButton;
    Button buyButton;

    
    /**
     * Bound to the main thread's looper, because it is created in onCreate.
     */
    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        BackupApplication app = (BackupApplication) getApplication();
        
        if(!app.getBackupEngine().isLicensed()){
        	launchMain();        	
        }else{

	        setContentView(R.layout.activity_launch_license);
	
	        progressBar = (ProgressBar) findViewById(R.id.status_progress);
	        statusText = (TextView) findViewById(R.id.status_text);
	        checkButton = (Button) findViewById(R.id.check_license_button);
	        checkButton.setOnClickListener(new LicenseClickListener(this));
	        checkButton.setVisibility(View.GONE);
	
	        buyButton = (Button) findViewById(R.id.buy_button);
	        buyButton.setOnClickListener(new LicenseMarketClickListener(this));
	        buyButton.setVisibility(View.GONE);
	
	        handler = new Handler();
	
	        licenseCallback = new LicenseCheckCallback(this);
	        
	        String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	        
	        com.android.vending.licensing.AESObfuscator obfuscator = new com.android.vending.licensing.AESObfuscator(
	                SALT, getPackageName(), androidID);
	        
	        com.android.vending.licensing.ServerManagedPolicy policy = new com.android.vending.licensing.ServerManagedPolicy(this, obfuscator);
	
	        // Base64-encoded licensing public key from the developer console
	        String licenseKey = "YOUR_LICENSING_PUBLIC_KEY";
	        licenseChecker = new com.android.vending.licensing.LicenseChecker(this, policy, licenseKey);
	        
	        // Starts the first check at once.
	        showChecking();
        }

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
        // Releases the checker's resources; the checker exists only when a check was set up.
        if(licenseChecker != null){
        	licenseChecker.onDestroy();
        }
    }
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the fixed menu, then lets the engine add its own items.
		getMenuInflater().inflate(R.menu.main_options, menu);
		BackupApplication app = (BackupApplication) getApplicationContext();
		app.getBackupEngine().addMenuItems(menu);
		
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	BackupApplication app = (BackupApplication) getApplicationContext();
    	// Called before each display of the menu, so the engine can update its items every time.
    	app.getBackupEngine().updateMenu(menu);
    	
        return true;
    }
    

    
    /**
     * About and exit are handled here. Any other item goes to the engine but returns false, so
     * default handling continues.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        switch (item.getItemId()) {
        case R.id.menu_about:
			startActivity(new Intent(this, AboutActivity.class));
        	break;
        	
        case R.id.menu_exit:
        	finish();
        	break;
        
        default: {
        	BackupApplication app = (BackupApplication) getApplicationContext();
        	app.getBackupEngine().onMenuItemSelected(item);
        	handled = false;
        	break;
        }
        }
        
        return handled;
    }  
    
	

	
    /**
     * Shows progress and hides both buttons, then starts an asynchronous check that reports to
     * licenseCallback.
     */
    final void showChecking() {
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText(R.string.checking_license);
        checkButton.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);

        licenseChecker.checkAccess(licenseCallback);
    }

    
    /**
     * Finishes, so Back from the main screen does not return here.
     */
    final void launchMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Each post helper runs its runnable on the handler's thread, not on the thread that called
     * it.
     */
    static void postAllow(LicenseActivity activity) {
        activity.handler.post(new LicenseRunnable(activity));
    }

    static void postDontAllow(LicenseActivity activity) {
        activity.handler.post(new DontAllowRunnable(activity));
    }

    /**
     * The error code is passed on to LicenseCheckRunner.
     */
    static void postApplicationError(LicenseActivity activity, com.android.vending.licensing.LicenseCheckerCallback.ApplicationErrorCode errorCode) {
        activity.handler.post(new LicenseCheckRunner(activity, errorCode));
    }

}
