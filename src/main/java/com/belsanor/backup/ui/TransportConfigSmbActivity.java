/*
 * Lets the user enter an SMB host and an optional workgroup for a transport config, then hands the
 * resulting SmbConfig to TransportConfigSmbSharesActivity to pick a share. No connection test runs
 * here. onOkClick normalises the two fields and starts the shares screen with request code 1.
 * onActivityResult takes the config that screen returns, inserts a row when no entity exists,
 * stores the config and name, updates the row and finishes with RESULT_OK. The entity and config
 * survive a configuration change through onRetainNonConfigurationInstance.
 */
package com.belsanor.backup.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.model.ConfigEntity;
import com.belsanor.backup.provider.TransportConfigTable;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

import java.io.IOException;

/**
 * Edits the SMB location of a stored transport config. It runs no connection itself: it hands the
 * config to TransportConfigSmbSharesActivity with request code 1, saves only what that screen
 * returns, and returns it with RESULT_OK under "com.belsanor.backup.CONFIG".
 */
public class TransportConfigSmbActivity extends Activity {

    /**
     * Holder carried to the next instance after a configuration change. It holds only the entity
     * and config, no task.
     */
    private TransportConfigHolder retainedState;

    private ConfigEntity configEntity;
    /**
     * Loaded config, edited in place by onOkClick so that any fields it doesn't set keep their
     * values; it is replaced by what the shares screen returns.
     */
    private SmbConfig smbConfig;

    private TextView nameView;
    private EditText workgroupView;
    private EditText hostView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent passedIntent = getIntent();
        if (passedIntent == null) {
            // Finishing without setResult leaves the default RESULT_CANCELED.
            finish();
        } else {
            setContentView(R.layout.activity_settings_smb);
            
            Tracker tracker = Tracker.getInstance(this);
            tracker.trackPageView("/Config/Smb");

            nameView = (EditText) findViewById(R.id.txt_location_name);
            workgroupView = (EditText) findViewById(R.id.txt_location_workgroup);
            hostView = (EditText) findViewById(R.id.txt_location_host);

            findViewById(R.id.txt_location_name_title).setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);

            // Only host and workgroup are edited here. The directory is cleared in onOkClick and
            // later set from the share chosen on the next screen.
            findViewById(R.id.btn_scanNetwork).setVisibility(View.GONE);
            findViewById(R.id.txt_location_username_title).setVisibility(View.GONE);
            findViewById(R.id.txt_location_username).setVisibility(View.GONE);
            findViewById(R.id.txt_location_password_title).setVisibility(View.GONE);
            findViewById(R.id.txt_location_password).setVisibility(View.GONE);

            findViewById(R.id.txt_location_path_title).setVisibility(View.GONE);
            findViewById(R.id.txt_location_path).setVisibility(View.GONE);
            findViewById(R.id.btn_browse).setVisibility(View.GONE);

            retainedState = (TransportConfigHolder) getLastNonConfigurationInstance();

            if (retainedState != null) {
                configEntity = retainedState.item;
                smbConfig = retainedState.settings;
            } else {
                retainedState = new TransportConfigHolder();

                // A missing extra gives id 0. When nothing loads, configEntity stays null and
                // onActivityResult inserts a new row.
                long taskId = passedIntent.getLongExtra("com.belsanor.backup.TASK_ID", 0);

                configEntity = ConfigEntity.load(getContentResolver(), taskId);

                if (configEntity != null) {
                    // Any exception while reading the stored config, including a failed cast, is
                    // logged and ends the screen with no result set.
                    try {
                        smbConfig = (SmbConfig) configEntity.getConfig();
                    } catch (Exception e) {
                        Log.e("com.belsanor.backup", e.getMessage(), e);

                        finish();

                        return;
                    }
                }
            }

            // Runs for fresh and retained state alike, so the name row is shown again after a
            // rotation.
            if (configEntity != null) {
                findViewById(R.id.txt_location_name_title).setVisibility(View.VISIBLE);
                nameView.setVisibility(View.VISIBLE);

                if (smbConfig != null) {
                    nameView.setText(configEntity.displayName);

                    workgroupView.setText(smbConfig.getWorkgroup());
                    hostView.setText(smbConfig.getHost());
                }
            }

            UiUtils.setupInfoPanel(
                this, R.string.help_configsmb_title_collapse,
                R.string.help_configsmb_title_unwrap,
                R.string.help_configsmb_description, "ConfigSmb"
            );
        }
    }

    /**
     * Copies entity and config into the holder that the next onCreate reads back.
     */
    @Override public Object onRetainNonConfigurationInstance() {
        retainedState.item = configEntity;
        retainedState.settings = smbConfig;

        return retainedState;
    }
    
    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Requests a 32-bit RGBA_8888 window surface.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Acts only on RESULT_OK for request code 1. Any other result, including a cancelled shares
     * screen, leaves this form open and unchanged. The returned config replaces smbConfig before
     * the entity is created or updated.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == RESULT_OK) && (requestCode == 1)) {
            smbConfig = data.getParcelableExtra("com.belsanor.backup.Operation");
        } else {
            return;
        }

        if (this.configEntity == null) {
            this.configEntity = new ConfigEntity();
            this.configEntity.displayName = this.getString(R.string.location_smb);

            ContentResolver resolver = getContentResolver();
            Uri inserted = resolver.insert(
                TransportConfigTable.CONTENT_URI,
                this.configEntity.toContentValues()
            );

            // Example: a returned URI ending in /5 gives id 5, and a null URI leaves id 0.
            this.configEntity.id = (inserted == null) ? 0 : ContentUris.parseId(inserted);

            Toast.makeText(getApplicationContext(), R.string.toast_account_saved, Toast.LENGTH_SHORT).show();
        }

        try {
            // On a serialization error the method logs and returns, so the row is not updated and
            // this screen stays open.
            this.configEntity.setConfig(this.smbConfig);
        } catch (IOException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);

            return;
        }

        // The name is taken from the field at save time, after setConfig and before the update
        // that writes it. A newly inserted entity keeps the default SMB name because the field is
        // hidden.
        if (this.nameView.getVisibility() == View.VISIBLE) {
            this.configEntity.displayName = this.nameView.getText().toString();
        }

        final ContentResolver resolver = this.getContentResolver();

        resolver.update(this.configEntity.getUri(), this.configEntity.toContentValues(), null, null);

        final Intent result = new Intent();
        result.putExtra("com.belsanor.backup.CONFIG", (Parcelable) this.smbConfig);

        setResult(RESULT_OK, result);
        finish();
    }

    public void onHomeClick(View view) {
        UiUtils.startMainActivity(this);
    }

    /**
     * A host is required in every case: an empty host sets its error and cancels. If the workgroup
     * is empty too, it also gets an error and takes focus as the later check. Fields that pass
     * have their errors cleared.
     */
    public void onOkClick(View view) {
        SmbConfig config = null;

        String workgroup = workgroupView.getText().toString(),
                       host = hostView.getText().toString();
        boolean cancel = false;

        View focusView = null;

        // Check for a valid host
        if (TextUtils.isEmpty(host)) {
            hostView.setError(getString(R.string.error_location_host_empty));
            focusView = hostView;
            cancel = true;
        } else {
            hostView.setError(null);
        }

        // Check for a valid workgroup
        if (TextUtils.isEmpty(host) && TextUtils.isEmpty(workgroup)) {
            workgroupView.setError(getString(R.string.error_location_workgroup_empty));

            focusView = workgroupView;
            cancel = true;
        } else {
            workgroupView.setError(null);
        }

        if (cancel) {
            focusView.requestFocus();
        } else if (!TextUtils.isEmpty(host)) {
            if (TextUtils.isEmpty(workgroup)) {
                if (!host.startsWith("smb://")) {
                    host = "smb://" + host;
                }
            } else {
                if (!workgroup.startsWith("smb://")) {
                    workgroup = "smb://" + workgroup;
                }
            }

            // with a workgroup given, the host is kept without the scheme
            if (!TextUtils.isEmpty(workgroup) && workgroup.startsWith("smb://")) {
                if (!TextUtils.isEmpty(host) && host.startsWith("smb://")) {
                    host = host.substring(6);
                }
            }

            // Only a new config is created here; a loaded one is changed in memory even if the
            // shares screen is later cancelled.
            if (smbConfig == null) {
                smbConfig = new SmbConfig();
            }

            // now actually build the config
            smbConfig.setWorkgroup(workgroup);
            smbConfig.setHost(host);
            // The directory is cleared here and set by the shares screen to the chosen share.
            smbConfig.setDirectory("");

            config = smbConfig;
        }

        if (config != null) {
            final Intent startIntent = new Intent(this, TransportConfigSmbSharesActivity.class);

            startIntent.putExtra("com.belsanor.backup.Operation", (Parcelable) config);
            // Request code 1 is the only one that onActivityResult accepts.
            startActivityForResult(startIntent, 1);
        }
    }

    public void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
