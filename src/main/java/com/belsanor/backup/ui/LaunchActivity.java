/*
 * Gates the app behind the licence agreement. A stored "accepted_eula" flag sends the user
 * straight to LicenseActivity; otherwise the agreement is shown with accept and decline buttons.
 * Accepting records it through EulaLoader and continues, and declining just closes the screen.
 */
package com.belsanor.backup.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.util.EulaLoader;

public class LaunchActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Once the EULA has been accepted, this screen is skipped and the licence check opens at once.
		if (preferences.getBoolean("accepted_eula", false)) {
			openMain();
		} else {
			setContentView(R.layout.activity_launch_eula);
			
			TextView text = (TextView) findViewById(R.id.eula_text);
			text.setText(Html.fromHtml(EulaLoader.readEula(this)));
		}
	}

    /**
     * Nothing is recorded, so the agreement is shown again on the next launch.
     */
    public void onDeclineClick(View v) {
        finish();
    }
	
    public void onAcceptClick(View v) {
    	EulaLoader.acceptEula(getApplicationContext());
    	openMain();
    }
    
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}	
    
	/**
	 * Finishing removes this screen, so Back does not return to it.
	 */
	private void openMain() {
		Intent intent = new Intent(this, LicenseActivity.class);
		startActivity(intent);
		finish();
	}
	
}
