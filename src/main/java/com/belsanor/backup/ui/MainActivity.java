/*
 * Main screen that starts a backup or restore flow and builds its options menu from a fixed menu
 * resource plus items supplied by the application's backup engine. The two button handlers open
 * the transport selection screen with the mode string "backup" or "restore". Menu items this
 * screen does not handle itself are forwarded to the engine.
 */
package com.belsanor.backup.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.util.Tracker;

public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Toast.makeText(this, "   user_one Presents"
                + "\n-files.example -", Toast.LENGTH_LONG).show();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Tracker.getInstance(this).trackPageView("/Main");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a 32-bit RGBA window surface instead of the window's default format; the same
        // call appears in the other screens of this package.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Tracker.getInstance(this).trackEvent("Main", "Create", "OptionsMenu");
        getMenuInflater().inflate(R.menu.main_options, menu);
        ((BackupApplication) getApplicationContext()).getBackupEngine().addMenuItems(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ((BackupApplication) getApplicationContext()).getBackupEngine().updateMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        /* Handle item selection */
        switch (item.getItemId()) {
            case R.id.menu_about:
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
                break;
            case R.id.menu_exit:
                finish();
                break;
            default:
                ((BackupApplication) getApplicationContext()).getBackupEngine().onMenuItemSelected(item);
                return false;
        }
        return true;
    }

    public void onBackupClick(View v) {
        startActivity(TransportTypesActivity.createIntent(this, "backup"));
    }

    public void onRestoreClick(View v) {
        startActivity(TransportTypesActivity.createIntent(this, "restore"));
    }
}
