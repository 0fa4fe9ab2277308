/*
 * Shows a form for an FTP location's name, address, port, user, password, directory and passive
 * mode. The form is empty for a new task or filled from the stored config of an existing
 * BackupTask. locationState picks the form: 0 for an existing task, 1 for a new one, 2 once a
 * directory came back from BrowseActivity. OK either opens BrowseActivity to pick a directory or
 * starts a ConfigCheckTask with this activity as its callback. A successful check writes the
 * config into the task row and moves on to BucketsActivity for a restore, or to
 * ConfigEntityActivity otherwise.
 */
package com.belsanor.backup.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.FtpConfig;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.provider.BackupTaskTable;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.ConfigCheckTask;
import com.belsanor.backup.transport.ResultCallback;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

import java.io.IOException;
import java.io.StreamCorruptedException;

/**
 * Deprecated form for an FTP location. The user's input is checked by a ConfigCheckTask before
 * anything is saved. onCheckStarted is called when the check starts, and onCheckFinished is called with its
 * result.
 */
@Deprecated
public class ConfigFtpActivity extends Activity implements ResultCallback {
    // UI Components
    private TextView nameView;
    /**
     * Hidden together with nameView during a first restore.
     */
    private TextView locationNameTitle;
    private TextView ftpAddressView;
    private TextView portView;
    private TextView userView;
    private TextView passwordView;
    private TextView pathView;
    private CheckBox passiveModeBox;

    /**
     * Static, so the dialog and the running check outlive a recreated activity; onCreate and
     * onSaveInstanceState hand them from the old instance to the new one.
     */
    private static ProgressDialog progressDialog;
    private static ConfigCheckTask connectTask;

    /**
     * Only the value "restore" changes behaviour: it enables isFirst and picks BucketsActivity
     * after a successful check.
     */
    private String operation;
    /**
     * The config read from the stored task, used only by fillForm; readForm always builds a fresh
     * one from the fields.
     */
    private FtpConfig account;
    private BackupTask task;

    // need to show different views and fill fields of the form
    // according to source (where we get the user data)
    private int locationState;

    /**
     * Read only for a restore; when set it hides the name and path fields, and onOkClick checks
     * right away instead of forcing a browse.
     */
    private boolean isFirst;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_settings_ftp);

        Tracker.getInstance(this).trackPageView("/Config/Ftp");

        Intent intent = getIntent();

        if (intent == null) {
            finish();
            return;
        }

        locationNameTitle = (TextView) findViewById(R.id.txt_location_name_title);
        nameView = (TextView) findViewById(R.id.txt_name);
        nameView.setSelected(true);

        ftpAddressView = (TextView) findViewById(R.id.txt_ftp_address);
        portView = (TextView) findViewById(R.id.txt_ftp_port);
        userView = (TextView) findViewById(R.id.txt_ftp_user);
        passwordView = (TextView) findViewById(R.id.txt_ftp_pwd);
        pathView = (TextView) findViewById(R.id.txt_ftp_path);
        passiveModeBox = (CheckBox) findViewById(R.id.txt_ftp_passivemode);

        // A missing extra gives id 0; a null task afterwards means a new location.
        long taskId = getIntent().getLongExtra("com.belsanor.backup.TASK_ID", 0L);
        task = BackupTask.load(getContentResolver(), taskId);
        operation = intent.getStringExtra("com.belsanor.backup.Operation");

        // With neither an operation nor a stored task there is nothing to edit, so the activity
        // closes.
        if (operation == null && task == null) {
            finish();
            return;
        }

        if ("restore".equals(operation)) {
            isFirst = getIntent().getBooleanExtra("isFirst", false);
        }

        // The saved bundle can override this with 2 after a browse, so the chosen path survives
        // recreation.
        locationState = task == null ? 1 : 0;

        if (bundle != null) {
            locationState = bundle.getInt("com.belsanor.backup.ui.FTP_LOCATION_STATE", locationState);
        }

        // A new location keeps the path row hidden until a directory is browsed, and starts with
        // the standard FTP port.
        if (locationState == 1) {
            findViewById(R.id.txt_location_path_title).setVisibility(View.GONE);
            pathView.setVisibility(View.GONE);
            findViewById(R.id.btn_browse).setVisibility(View.GONE);
            portView.setText("21");
        } else if (locationState == 2) {
            // State 2 can only come from the bundle here, since the default is 0 or 1, so the
            // bundle is non-null.
            pathView.setText(bundle.getString("com.belsanor.backup.ui.FTP_PATH"));
        } else if (locationState == 0) {
            // An unreadable stored config leaves no form to show, so the activity closes.
            account = loadAccount();
            if (account == null) {
                finish();
                return;
            }

            fillForm();
        }

        if (isFirst) {
            nameView.setVisibility(View.GONE);
            locationNameTitle.setVisibility(View.GONE);
            pathView.setVisibility(View.GONE);
        }

        // The user field is one of the fields on which readForm sets an error.
        userView.setOnKeyListener(new ClearErrorOnKeyListener(this));

        UiUtils.setupInfoPanel(this, R.string.help_configftp_title_collapse,
                R.string.help_configftp_title_unwrap,
                R.string.help_configftp_description,
                "ConfigFtp");

        // The activity was recreated while a check was still running, so the dialog is shown again
        // on the new window and the result comes to this instance.
        if (connectTask != null && connectTask.getStatus() == AsyncTask.Status.RUNNING) {
            connectTask.setTarget(this);
            progressDialog = ProgressDialog.show(this, null, this.getString(R.string.account_connecting), false);
        }
    }

    /**
     * Requests a 32-bit window pixel format once the window exists.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A non-empty path from BrowseActivity shows the path row and sets state 2, so
        // onSaveInstanceState keeps it and onResume leaves the form alone.
        if (resultCode == Activity.RESULT_OK) {
            final String path = intent.getStringExtra("com.belsanor.backup.Path");
            if (!TextUtils.isEmpty(path)) {
                pathView.setText(path);

                findViewById(R.id.txt_location_path_title).setVisibility(View.VISIBLE);
                pathView.setVisibility(View.VISIBLE);
                findViewById(R.id.btn_browse).setVisibility(View.VISIBLE);
                locationState = 2;
            }
        } else {
            // An empty path makes the next OK in state 1 browse again, and lets onResume reload
            // the stored values in state 0.
            pathView.setText("");
        }
    }

    public void onHomeClick(View view) {
        UiUtils.startMainActivity(this);
    }

    /**
     * Stops when readForm rejects the form; the directory is blanked before the config is passed
     * to BrowseActivity.
     */
    public void onBrowseClick(View view) {
        FtpConfig account = readForm();
        if (account != null) {
            account.setDirectory("");
            // force open folder select dialog
            startActivityForResult(BrowseActivity.createIntent(this, account), 0);
        }
    }

    public void onOkClick(View view) {
        FtpConfig account = readForm();
        if (account != null) {
            // if location state is only "type" then we need to select path
            // force folder select dialog if folder was not selected
            Log.d("com.belsanor.backup", "pathView:" + pathView.getText());
            // A new location (state 1) with an empty path, outside a first restore, browses first;
            // in a first restore the check runs with an empty directory.
            if (locationState == 1 && TextUtils.isEmpty(pathView.getText().toString()) && !isFirst)
                startActivityForResult(BrowseActivity.createIntent(this, account), 0);
            else
                new ConfigCheckTask(this, this).execute(account);
        }
    }

    public void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The path is kept only in state 2; states 0 and 1 are rebuilt from the task or the defaults
     * in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putInt("com.belsanor.backup.ui.FTP_LOCATION_STATE", locationState);
        if (locationState == 2) {
            bundle.putString("com.belsanor.backup.ui.FTP_PATH", pathView.getText().toString());
        }

        // The dialog belongs to the old window; onCreate shows a new one if the check is still
        // running.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // if state wasn't loaded from savedInstanceState and the path was cleared (a cancelled
        // browse or a failed check) - reset form; otherwise the user's edits stay
        if (locationState != 2 && locationState != 1 && TextUtils.isEmpty(pathView.getText()))
            fillForm();
    }

    // checks form and returns filled configuration bean or null if form is invalid
    private FtpConfig readForm() {
        // The address is checked before the user name; the first empty one gets an error and
        // focus, and null is returned. The port text is passed on unchecked.
        String address = ftpAddressView.getText().toString();
        String username = userView.getText().toString();

        if (TextUtils.isEmpty(address)) {
            ftpAddressView.setError(this.getString(R.string.error_location_address_empty));
            ftpAddressView.requestFocus();
            return null;
        }

        if (TextUtils.isEmpty(username)) {
            userView.setError(this.getString(R.string.error_location_username_ftp_empty));
            userView.requestFocus();
            return null;
        }

        FtpConfig account = new FtpConfig();
        account.setName(nameView.getText().toString());
        account.setAddress(address);
        account.setPort(portView.getText().toString());
        account.setUsername(userView.getText().toString());
        account.setPassword(passwordView.getText().toString());
        account.setDirectory(pathView.getText().toString());
        account.setPassive(passiveModeBox.isChecked());
        
        return account;
    }

    // initializes form with data from configuration bean
    private void fillForm() {
        // Does nothing for a new location, where account stays null.
        if (account != null) {
            nameView.setText(account.getName());
            ftpAddressView.setText(account.getAddress());
            portView.setText(String.valueOf(account.getPort()));
            userView.setText(account.getUsername());
            passwordView.setText(account.getPassword());
            pathView.setText(account.getDirectory());
            passiveModeBox.setChecked(account.isPassive());
        }
    }

    // loads configuration bean from database based on entity data
    private FtpConfig loadAccount() {
        // Any read error is logged and gives null, which makes onCreate close the activity.
        try {
            return task != null ? (FtpConfig) task.transportInfo.getConfig() : null;
        } catch (StreamCorruptedException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        }
        return null;
    }

    @Override
    public final void onCheckFinished(boolean connectSuccess, AbstractConfig account) {
        // The dialog is dismissed on both outcomes before the result is handled.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if (!connectSuccess || account == null) {
            // A failed check clears the path, so state 1 browses again on the next OK and onResume
            // refills state 0 from the stored config.
            pathView.setText("");
        } else {
            // A new task row is inserted first so the task has an id and a URI for the update
            // below; a null insert URI leaves the id at 0.
            if (task == null) {
                task = new BackupTask();
                Uri uri = getContentResolver().insert(BackupTaskTable.contentUri,
                        task.toValues());
                task.id = uri == null ? 0 : ContentUris.parseId(uri);
                Toast.makeText(getApplicationContext(), R.string.toast_account_saved, Toast.LENGTH_SHORT).show();
            }

            task.displayName = account.getName();
            try {
                task.transportInfo.setConfig(account);
            } catch (IOException e) {
                Log.e("com.belsanor.backup", e.getMessage(), e);
                // If the config can't be stored, the row is not updated and the form stays open.
                return;
            }

            getContentResolver().update(task.getUri(), task.toValues(), null, null);

            Intent nextActivity;
            if ("restore".equals(operation)) {
                // A restore clears the task's entities before the bucket list is opened.
                task.clearEntities(this);
                nextActivity = new Intent(this, BucketsActivity.class);
            } else {
                nextActivity = new Intent(this, ConfigEntityActivity.class);
            }
            nextActivity.putExtra("com.belsanor.backup.TASK_ID", task.id);

            startActivity(nextActivity);

            // Closed so that Back from the next screen does not return to this form.
            finish();
        }
    }

    @Override
    public final void onCheckStarted(ConfigCheckTask task) {
        // Stored statically so that a recreated instance can reattach in onCreate.
        ConfigFtpActivity.connectTask = task;
        progressDialog = ProgressDialog.show(this, null, this.getString(R.string.account_connecting), false);
    }

}
