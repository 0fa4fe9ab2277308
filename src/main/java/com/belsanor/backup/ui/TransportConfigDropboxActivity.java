/*
 * Lets the user enter a Dropbox username and password for a transport config, tests them with a
 * ConnectionTestTask and saves them through the content resolver. onCreate either loads the entity
 * named by the TASK_ID extra or takes the entity, config and running test from the instance
 * retained across a configuration change. onOkClick validates the form and starts the test, and
 * the task reports back through onSuccess or onFailure. onSuccess inserts a row when no entity
 * exists, writes the config into the entity, updates its row and finishes with RESULT_OK. The test
 * task is kept in onRetainNonConfigurationInstance and passed the new instance through attach in
 * the next onCreate.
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
import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.DropboxConfig;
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
 * Edits the Dropbox account of one stored transport config, or creates one when none is loaded.
 * The form is checked by a connection attempt, and only onSuccess saves it and returns RESULT_OK
 * with the config under "com.belsanor.backup.CONFIG".
 */
public class TransportConfigDropboxActivity extends Activity implements ConnectionListener {

    /**
     * Carries the entity, config and test task to the next instance after a configuration change;
     * its fields are written only in onRetainNonConfigurationInstance.
     */
    private RetainedDropboxState retainedState;

    /**
     * Stored row being edited. It is null until onSuccess inserts a new one, and whether it is
     * non-null decides if the name field is shown.
     */
    private ConfigEntity configEntity;
    /**
     * Last started connection test. It is retained across a rotation, and onDestroy dismisses its
     * dialog.
     */
    private ConnectionTestTask connectTask;
    /**
     * Config read from configEntity, used only to fill the form; onOkClick builds a fresh
     * DropboxConfig instead of editing this one.
     */
    private DropboxConfig dropboxConfig;

    /**
     * Declared as a TextView but bound to the EditText txt_location_name; it stays hidden unless
     * an entity is loaded.
     */
    private TextView locationNameView;
    private EditText usernameView;
    private EditText passwordView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent passedIntent = getIntent();
        // A null intent ends the screen as cancelled before any layout is set.
        if (passedIntent == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            setContentView(R.layout.activity_settings_dropbox);
            
            Tracker tracker = Tracker.getInstance(this);
            tracker.trackPageView("/Config/Dropbox");

            locationNameView = (EditText) findViewById(R.id.txt_location_name);
            usernameView = (EditText) findViewById(R.id.txt_location_username);
            passwordView = (EditText) findViewById(R.id.txt_location_password);

            // Name, path and browse controls start hidden. The name row comes back below only for
            // a loaded entity, and path and browse stay hidden because onOkClick always sets the
            // directory to an empty string.
            findViewById(R.id.txt_location_name_title).setVisibility(View.GONE);
            locationNameView.setVisibility(View.GONE);

            findViewById(R.id.txt_location_path_title).setVisibility(View.GONE);
            findViewById(R.id.txt_location_path).setVisibility(View.GONE);
            findViewById(R.id.btn_browse).setVisibility(View.GONE);

            // Non-null only after a configuration change, and then the retained objects are used
            // instead of loading from the provider.
            retainedState = (RetainedDropboxState) getLastNonConfigurationInstance();

            if (retainedState != null) {
                configEntity = retainedState.config;
                dropboxConfig = retainedState.dropboxConfig;
                connectTask = retainedState.connectionTask;

                if (connectTask != null) {
                    // Passes this instance to the test still running from the previous instance.
                    connectTask.attach(this);
                }
            } else {
                retainedState = new RetainedDropboxState();

                // A missing extra gives id 0. When no entity loads, configEntity stays null: the
                // name field stays hidden and onSuccess inserts a new row.
                long taskId = passedIntent.getLongExtra("com.belsanor.backup.TASK_ID", 0);

                configEntity = ConfigEntity.load(getContentResolver(), taskId);

                if (configEntity != null) {
                    // If loadConfig logged a read error and gave null, the screen ends as
                    // cancelled instead of showing an empty form for an existing entity.
                    dropboxConfig = loadConfig();

                    if (dropboxConfig == null) {
                        setResult(RESULT_CANCELED);
                        finish();

                        return;
                    }
                }
            }

            // Runs on both the fresh and the retained path, so the name row is shown again after a
            // rotation as well.
            if (configEntity != null) {
                findViewById(R.id.txt_location_name_title).setVisibility(View.VISIBLE);
                locationNameView.setVisibility(View.VISIBLE);

                if (dropboxConfig != null) {
                    locationNameView.setText(configEntity.displayName);

                    usernameView.setText(dropboxConfig.getUsername());
                    passwordView.setText(dropboxConfig.getPassword());
                }
            }

            UiUtils.setupInfoPanel(
                this, R.string.help_configdropbox_title_collapse,
                R.string.help_configdropbox_title_unwrap,
                R.string.help_configdropbox_description, "ConfigDropbox"
            );
        }
    }

    /**
     * Dismisses the test's dialog before this window goes away. The task itself is not cancelled
     * and may be handed to the next instance.
     */
    @Override protected void onDestroy() {
        if (connectTask != null) {
            connectTask.dismissDialog();
        }

        super.onDestroy();
    }
    
    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Requests a 32-bit RGBA_8888 window surface.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Copies the current entity, config and task into the holder, which the next onCreate reads
     * back through getLastNonConfigurationInstance.
     */
    @Override public Object onRetainNonConfigurationInstance() {
        retainedState.config = configEntity;
        retainedState.dropboxConfig = dropboxConfig;
        retainedState.connectionTask = connectTask;

        return retainedState;
    }

    /**
     * Deserializes the entity's stored config and needs configEntity to be non-null. Each caught
     * exception is logged and leaves the result null, which onCreate treats as a failed load.
     */
    private DropboxConfig loadConfig() {
        DropboxConfig config = null;

        try {
            config = (DropboxConfig) configEntity.getConfig();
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
     * Both checks run independently, so with both fields empty both get an error and the username
     * field, checked last, ends up with focus. Only when both are filled is a new DropboxConfig
     * with an empty directory built and passed to a ConnectionTestTask; nothing is saved until
     * onSuccess.
     */
    public void onOkClick(View view) {
        DropboxConfig config = null;
        String password = passwordView.getText().toString(),
               username = usernameView.getText().toString();

        // Check for a valid password
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_location_password_empty));
            passwordView.requestFocus();
        }

        // Check for a valid username
        if (TextUtils.isEmpty(username)) {
            usernameView.setError(getString(R.string.error_location_username_empty));
            usernameView.requestFocus();
        }

        if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(username)) {
            // The name field is made visible only when a task was loaded, so configEntity is
            // non-null here.
            if (locationNameView.getVisibility() == View.VISIBLE) {
                // The name is copied into the in-memory entity before the test, and it reaches the
                // provider only if onSuccess runs.
                configEntity.displayName = locationNameView.getText().toString();
            }

            config = new DropboxConfig();
            config.setUsername(username);
            config.setPassword(password);
            config.setDirectory("");
        }

        if (config != null) {
            ProgressDialogParams params = new ProgressDialogParams(getString(R.string.account_connecting));

            // Each tap starts a new task and overwrites connectTask, which is the reference that
            // gets retained and dismissed.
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
            this.configEntity.displayName = this.getString(R.string.location_dropbox);

            ContentResolver resolver = getContentResolver();
            Uri inserted = resolver.insert(
                TransportConfigTable.CONTENT_URI,
                this.configEntity.toContentValues()
            );

            // Example: a returned URI ending in /12 gives id 12, and a null URI leaves id 0.
            this.configEntity.id = (inserted == null) ? 0 : ContentUris.parseId(inserted);

            Toast.makeText(getApplicationContext(), R.string.toast_account_saved, Toast.LENGTH_SHORT).show();
        }

        try {
            // If the config can't be serialized, the method logs and returns with no update and no
            // result, and the screen stays open.
            this.configEntity.setConfig(config);
        } catch (IOException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);

            return;
        }

        final ContentResolver resolver = this.getContentResolver();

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
