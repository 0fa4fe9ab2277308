/*
 * Lets the user enter an FTP address, port, username, password and passive-mode flag for a
 * transport config, tests them with a ConnectionTestTask and saves them through the content
 * resolver. onCreate either loads the entity named by the TASK_ID extra or takes the entity,
 * config and running test from the instance retained over a configuration change. onOkClick
 * validates the form and starts the test. onSuccess inserts a row when no entity exists, writes
 * the config into it, updates the row and finishes with the config, while onFailure only shows a
 * toast. The test task is kept in onRetainNonConfigurationInstance and re-attached in the next
 * onCreate.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.FtpConfig;
import com.belsanor.backup.model.ConfigEntity;
import com.belsanor.backup.provider.TransportConfigTable;
import com.belsanor.backup.transport.ConnectionListener;
import com.belsanor.backup.transport.ConnectionTestTask;
import com.belsanor.backup.util.ProgressDialogParams;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

import java.io.IOException;
import java.io.StreamCorruptedException;

/**
 * Edits the FTP account of one stored transport config, or creates one when none is loaded. Only a
 * successful connection test saves it and returns RESULT_OK with the config under
 * "com.belsanor.backup.CONFIG".
 */
public class TransportConfigFtpActivity extends Activity implements ConnectionListener {

    /**
     * Carries the entity, config and test task to the next instance after a configuration change;
     * it is filled only in onRetainNonConfigurationInstance.
     */
    private RetainedFtpState retainedState;

    /**
     * Stored row being edited, or null for a new config until onSuccess inserts one.
     */
    private ConfigEntity configEntity;
    /**
     * Last started connection test. It survives a rotation through the holder, and onDestroy
     * dismisses its dialog.
     */
    private ConnectionTestTask connectTask;
    /**
     * Config read from the entity, used only to fill the form; onOkClick always builds a new
     * FtpConfig.
     */
    private FtpConfig ftpConfig;

    /**
     * Name field, shown only when an entity was loaded; its text becomes the entity's displayName
     * in onOkClick.
     */
    private TextView nameView;
    private TextView addressView;
    private TextView portView;
    private EditText usernameView;
    private EditText passwordView;
    private CheckBox passiveModeCheckBox;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent passedIntent = getIntent();
        if (passedIntent == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            setContentView(R.layout.activity_settings_ftp);
            
            Tracker tracker = Tracker.getInstance(this);
            tracker.trackPageView("/Config/Ftp");

            nameView = (TextView) findViewById(R.id.txt_name);
            addressView = (TextView) findViewById(R.id.txt_ftp_address);
            portView = (TextView) findViewById(R.id.txt_ftp_port);
            usernameView = (EditText) findViewById(R.id.txt_ftp_user);
            passwordView = (EditText) findViewById(R.id.txt_ftp_pwd);
            passiveModeCheckBox = (CheckBox) findViewById(R.id.txt_ftp_passivemode);

            // The name row is hidden until an entity is known. Path and browse stay hidden because
            // the directory is always saved as an empty string.
            findViewById(R.id.txt_location_name_title).setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);

            findViewById(R.id.txt_location_path_title).setVisibility(View.GONE);
            findViewById(R.id.txt_ftp_path).setVisibility(View.GONE);
            findViewById(R.id.btn_browse).setVisibility(View.GONE);

            // Defaults for a new config. A loaded or retained config overwrites them below
            // whenever an entity is present.
            portView.setText("21");
            usernameView.setText("anonymous");

            // Non-null only after a configuration change; then the retained objects are used
            // instead of reading the provider.
            retainedState = (RetainedFtpState) getLastNonConfigurationInstance();

            if (retainedState != null) {
                configEntity = retainedState.entity;
                ftpConfig = retainedState.config;
                connectTask = retainedState.connectTask;

                if (connectTask != null) {
                    // Passes this instance to the test still running from the previous instance.
                    connectTask.attach(this);
                }
            } else {
                retainedState = new RetainedFtpState();

                // A missing extra gives id 0. When nothing loads, configEntity stays null: the name
                // field stays hidden and onSuccess inserts a new row.
                long taskId = passedIntent.getLongExtra("com.belsanor.backup.TASK_ID", 0);

                configEntity = ConfigEntity.load(getContentResolver(), taskId);

                if (configEntity != null) {
                    // If loadConfig logged a read error and gave null, the screen ends as
                    // cancelled instead of showing a blank form for an existing entity.
                    ftpConfig = loadConfig();

                    if (ftpConfig == null) {
                        setResult(RESULT_CANCELED);
                        finish();

                        return;
                    }
                }
            }

            // Runs for both fresh and retained state, so the name row is visible again after a
            // rotation.
            if (configEntity != null) {
                findViewById(R.id.txt_location_name_title).setVisibility(View.VISIBLE);
                nameView.setVisibility(View.VISIBLE);

                if (ftpConfig != null) {
                    nameView.setText(configEntity.displayName);

                    addressView.setText(ftpConfig.getAddress());
                    // The stored port is shown as text, and onOkClick passes the typed text
                    // unchanged to setPort.
                    portView.setText(String.valueOf(ftpConfig.getPort()));
                    usernameView.setText(ftpConfig.getUsername());
                    passwordView.setText(ftpConfig.getPassword());
                    passiveModeCheckBox.setChecked(ftpConfig.isPassive());
                }
            }

            UiUtils.setupInfoPanel(
                this, R.string.help_configftp_title_collapse,
                R.string.help_configftp_title_unwrap,
                R.string.help_configftp_description,
                "ConfigFtp"
            );
        }
    }

    /**
     * Dismisses the test's dialog before this window is destroyed. The task is not cancelled and
     * may be handed on through the retained holder.
     */
    @Override protected void onDestroy() {
        if (connectTask != null) {
            connectTask.dismissDialog();
        }

        super.onDestroy();
    }

    /**
     * Copies entity, config and task into the holder that the next onCreate reads with
     * getLastNonConfigurationInstance.
     */
    @Override public Object onRetainNonConfigurationInstance() {
        retainedState.entity = configEntity;
        retainedState.config = ftpConfig;
        retainedState.connectTask = connectTask;

        return retainedState;
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Requests a 32-bit RGBA_8888 window surface.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Deserializes the entity's stored config and needs configEntity to be non-null. Each caught
     * exception is logged and leaves null, which onCreate treats as a failed load.
     */
    private FtpConfig loadConfig() {
        FtpConfig config = null;

        try {
            config = (FtpConfig) configEntity.getConfig();
        } catch (StreamCorruptedException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        }

        return config;
    }

    public void onHomeClick(View view) {
        UiUtils.startMainActivity(this);
    }

    /**
     * The checks are chained with else-if, so only the first empty field, the address before the
     * username, gets an error and focus. The password is not checked and may be empty. A new
     * FtpConfig with an empty directory then goes to a ConnectionTestTask, and saving waits for
     * onSuccess.
     */
    public void onOkClick(View view) {
        FtpConfig config = null;

        String address = addressView.getText().toString(),
               username = usernameView.getText().toString();

        // Check for a valid address, then for a valid username

        if (TextUtils.isEmpty(address)) {
            addressView.setError(getString(R.string.error_location_address_empty));
            addressView.requestFocus();
        } else if (TextUtils.isEmpty(username)) {
            usernameView.setError(getString(R.string.error_location_username_ftp_empty));
            usernameView.requestFocus();
        } else {
            // The name field is visible only when a task was loaded, so configEntity is non-null
            // here.
            if (nameView.getVisibility() == View.VISIBLE) {
                // The name is changed only in memory here, and it reaches the provider only if the
                // test succeeds.
                configEntity.displayName = nameView.getText().toString();
            }

            // now actually build the config
            config = new FtpConfig();
            config.setAddress(address);
            config.setPort(portView.getText().toString());
            // Username and password are read again from their views. The username matches the
            // local checked above, since nothing runs between the two reads.
            config.setUsername(usernameView.getText().toString());
            config.setPassword(passwordView.getText().toString());
            config.setDirectory("");
            config.setPassive(passiveModeCheckBox.isChecked());
        }

        if (config != null) {
            ProgressDialogParams params = new ProgressDialogParams(getString(R.string.account_connecting));

            // Each valid tap starts a new task and replaces connectTask, the reference that is
            // retained and dismissed.
            connectTask = new ConnectionTestTask(this, this, params);
            connectTask.execute(config);
        }
    }

    public void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    final public void onSuccess(AbstractConfig config) {
        if (config == null) {
            return;
        }

        if (this.configEntity == null) {
            this.configEntity = new ConfigEntity();
            this.configEntity.displayName = this.getString(R.string.location_ftp);

            ContentResolver resolver = getContentResolver();
            Uri inserted = resolver.insert(
                TransportConfigTable.CONTENT_URI,
                this.configEntity.toContentValues()
            );

            // Example: a returned URI ending in /7 gives id 7, and a null URI leaves id 0.
            this.configEntity.id = (inserted == null) ? 0 : ContentUris.parseId(inserted);

            Toast.makeText(getApplicationContext(), R.string.toast_account_saved, Toast.LENGTH_SHORT).show();
        }

        try {
            // On a serialization error the method logs and returns, so there is no update and no
            // result, and the form stays open.
            this.configEntity.setConfig(config);
        } catch (IOException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);

            return;
        }

        Log.d(null, configEntity.displayName);

        final ContentResolver resolver = this.getContentResolver();

        // Writes the entity, now holding the serialized config and the display name, back to its
        // row.
        resolver.update(this.configEntity.getUri(), this.configEntity.toContentValues(), null, null);

        final Intent data = new Intent();
        // The result extra needs a Parcelable, so config is cast to one.
        final Parcelable entity = (Parcelable) config;

        data.putExtra("com.belsanor.backup.CONFIG", entity);

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    final public void onFailure(int errorCode, String errorMessage) {
        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
    }
}
