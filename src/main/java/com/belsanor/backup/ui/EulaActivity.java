/*
 * Shows the end-user licence agreement, loaded by EulaLoader and rendered from HTML, on a screen
 * that only displays it.
 */
package com.belsanor.backup.ui;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.TextView;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.util.EulaLoader;

public class EulaActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_eula);
		
		TextView text = (TextView) findViewById(R.id.eula_text);
		text.setText(Html.fromHtml(EulaLoader.readEula(this)));

	}
	
	/**
	 * Requests a 32-bit RGBA surface for this window.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}	
	
}
