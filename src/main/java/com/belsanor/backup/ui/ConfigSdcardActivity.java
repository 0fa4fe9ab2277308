/*
 * Shows a form for a location on external storage: a name and a directory that readForm keeps
 * under the storage root. It follows the same locationState scheme and check flow as the FTP form.
 * For a restore, the check starts straight from onCreate, without waiting for OK: a first restore
 * checks the root, and any other restore checks the stored config. After a successful restore
 * check for a task whose transport is SDCARD, the task's entity rows are reset one by one and its
 * packages refreshed; for other transports they are cleared. onConfigurationChanged rebuilds the
 * layout itself and carries the typed name and path across.
 */
package com.belsanor.backup.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.SdcardConfig;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.model.DataEntity;
import com.belsanor.backup.provider.BackupTaskTable;
import com.belsanor.backup.provider.EntityTable;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.ConfigCheckTask;
import com.belsanor.backup.transport.ResultCallback;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.util.BackupSettings;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;

/**
 * The running check and its progress dialog are static, so a recreated instance takes them over;
 * onCheckFinished receives the check result.
 */
@Deprecated
public class ConfigSdcardActivity extends Activity implements ResultCallback {

    /**
     * Rebound in onConfigurationChanged, because setContentView there replaces the views.
     */
    private EditText nameEdit;
    private TextView pathView;

    // perform connection to the selected resource in the background
    private static ConfigCheckTask connectTask;

    // dialog is shown when connection is in progress
    private static ProgressDialog progressDialog;

    /**
     * Filled by loadAccount in state 0 or by the restore branch of onCreate; fillForm reads it.
     */
    private SdcardConfig account;
    // will be filled with data from database or created new
    private BackupTask task;

    // operation requested by the caller, e.g. "restore"
    private String operation;

    // determines form type: 0 - existing task, 1 - new task, 2 - path selected
    private int locationState;
    /**
     * Only set for a restore; it makes onCreate check the storage root straight away.
     */
    private boolean isFirst;

    // every android device has own sdcard location
    // need to specify root location for each device
    private static final String sdcardRoot = Environment.getExternalStorageDirectory().getPath();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // assign layout.
        setContentView(R.layout.activity_settings_sdcard);

        Tracker.getInstance(this).trackPageView("/Config/Sdcard");

        Intent intent = getIntent();
        if (intent == null) {
            // we need something to do
            finish();
            return;
        }

        nameEdit = (EditText) findViewById(R.id.txt_name);
        nameEdit.setSelected(true);
        pathView = (TextView) findViewById(R.id.txt_sdcard_path);

        // A missing extra gives id 0; a null task afterwards means a new location.
        long taskId = getIntent().getLongExtra("com.belsanor.backup.TASK_ID", 0L);
        task = BackupTask.load(getContentResolver(), taskId);
        operation = intent.getStringExtra("com.belsanor.backup.Operation");

        if (operation == null && task == null) {
            // we need something to do
            finish();
            return;
        }

        if ("restore".equals(operation)) {
            isFirst = getIntent().getBooleanExtra("isFirst", false);
        }

        // Starts as 1 for a new task and 0 for an existing one; the saved bundle can override it
        // with 2.
        locationState = task == null ? 1 : 0;

        if (savedInstanceState != null) {
            locationState = savedInstanceState.getInt("com.belsanor.backup.ui.SDCARD_LOCATION_STATE", locationState);
        }

        if (locationState == 1) {
            findViewById(R.id.txt_location_name_title).setVisibility(View.VISIBLE);
            nameEdit.setVisibility(View.VISIBLE);
            findViewById(R.id.txt_location_path_title).setVisibility(View.VISIBLE);
            // Preset text for a new location; readForm replaces any path that does not start with
            // sdcardRoot.
            pathView.setText("/mnt/sdcard");
            findViewById(R.id.btn_browse).setVisibility(View.VISIBLE);
        } else if (locationState == 2) {
            // State 2 can only come from the bundle here, so savedInstanceState is non-null.
            nameEdit.setText(savedInstanceState.getString("com.belsanor.backup.ui.NAME"));
            pathView.setText(savedInstanceState.getString("com.belsanor.backup.ui.SDCARD_PATH"));
        } else if (locationState == 0) {
            account = loadAccount();
            if (account == null) {
                // can't work without account info
                finish();
                return;
            }

            fillForm();
        }

        UiUtils.setupInfoPanel(this, R.string.help_configsdcard_title_collapse,
                R.string.help_configsdcard_title_unwrap,
                R.string.help_configsdcard_description,
                "ConfigSdcard");

        // A check started by an earlier instance is redirected here and its dialog is shown on the
        // new window.
        if (connectTask != null && connectTask.getStatus() == AsyncTask.Status.RUNNING) {
            connectTask.setTarget(this);
            progressDialog = ProgressDialog.show(this, null, this.getString(R.string.account_connecting), false);
        }

        if (isFirst && "restore".equals(operation)) {
            // The directory readForm produces is overridden with the root, so a first restore
            // always checks the storage root.
            account = readForm();
            if (account != null) {
                account.setDirectory(sdcardRoot);
                new ConfigCheckTask(this, this).execute(account);
            }
        } else if (!isFirst && "restore".equals(operation)) {
            try {
                account = (SdcardConfig) task.transportInfo.getConfig();
            } catch (StreamCorruptedException e) {
                Log.e("com.belsanor.backup", e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                Log.e("com.belsanor.backup", e.getMessage(), e);
            } catch (IOException e) {
                Log.e("com.belsanor.backup", e.getMessage(), e);
            } catch (ClassNotFoundException e) {
                Log.e("com.belsanor.backup", e.getMessage(), e);
            }

            if (account != null) {
                new ConfigCheckTask(this, this).execute(account);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * A non-empty browsed path shows the name, path and browse rows and sets state 2.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            final String path = intent.getStringExtra("com.belsanor.backup.Path");
            if (!TextUtils.isEmpty(path)) {
                pathView.setText(path);

                findViewById(R.id.txt_location_name_title).setVisibility(View.VISIBLE);
                nameEdit.setVisibility(View.VISIBLE);
                findViewById(R.id.txt_location_path_title).setVisibility(View.VISIBLE);
                pathView.setVisibility(View.VISIBLE);
                findViewById(R.id.btn_browse).setVisibility(View.VISIBLE);
                locationState = 2;
            }
        } else {
            // Cancelling the browse for a new location closes the form; otherwise the path falls
            // back to the root.
            if (locationState == 1) {
                // close window when form reset.
                finish();
            } else {
                // set default path
                pathView.setText(sdcardRoot);
            }
        }
    }

    public void onHomeClick(View view) {
        UiUtils.startMainActivity(this);
    }

    //  in this activity this is "select directory" button
    public void onBrowseClick(View view) {
        // Browsing is refused with a toast while no card is mounted.
        if (!BackupSettings.isSdcardMounted()) {
            Toast.makeText(this, R.string.sdcardtransport_sdcard_is_not_mounted, Toast.LENGTH_LONG).show();
        } else {
            SdcardConfig account = readForm();
            if (account != null) {
                // force select only sdcard root dir
                account.setDirectory(sdcardRoot);
                // start dialog
                startActivityForResult(BrowseActivity.createIntent(this, account), 0);
            }
        }
    }

    // check form and start call async task
    public void onOkClick(View view) {
        // readForm never returns null here, because it always falls back to the root path.
        SdcardConfig account = readForm();
        if (account != null) {
            // if location state is only "type" then we need to select path
            // force folder select dialog if folder was not selected
            if (locationState == 1 && TextUtils.isEmpty(pathView.getText().toString())) {
                startActivityForResult(BrowseActivity.createIntent(this, account), 0);
            } else {
                new ConfigCheckTask(this, this).execute(account);
            }
        }
    }

    public void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * In state 2 both the name and the path are saved, because onCreate restores both from the
     * bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putInt("com.belsanor.backup.ui.SDCARD_LOCATION_STATE", locationState);
        if (locationState == 2) {
            bundle.putString("com.belsanor.backup.ui.SDCARD_PATH", pathView.getText().toString());
            bundle.putString("com.belsanor.backup.ui.NAME", nameEdit.getText().toString());
        }

        // The dialog belongs to the old window; onCreate shows a new one if the check is still
        // running.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * In state 0 every resume refills the fields from account; states 1 and 2 keep what is on
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // if state wasn't loaded from savedInstanceState - reset form
        if (locationState != 2 && locationState != 1) {
            fillForm();
        }
    }

    // checks form and returns filled configuration bean or null if form is invalid
    private SdcardConfig readForm() {
        // The text is made absolute before the checks. In state 1, an empty result or a single "/"
        // becomes sdcardRoot and is written back to the field. In any state, a path that does not
        // start with sdcardRoot also becomes sdcardRoot, but the field keeps its text.
        String path = new File(pathView.getText().toString()).getAbsolutePath();

        // if user didn't enter path, we need to provide sdcard root
        if (locationState == 1 && (path.startsWith("/") && path.length() < 2 || TextUtils.isEmpty(path))) {
            path = sdcardRoot;
            pathView.setText(path);
        }
        // paths outside the sdcard root fall back to the root
        else if (TextUtils.isEmpty(path) || !path.startsWith(sdcardRoot)) {
            path = sdcardRoot;
        }

        SdcardConfig account = new SdcardConfig();
        account.setName(nameEdit.getText().toString());
        account.setDirectory(path);
        return account;
    }

    // initializes form with data from configuration bean
    private void fillForm() {
        // Does nothing while account is null, as in states 1 and 2.
        if (account != null) {
            nameEdit.setText(account.getName());
            pathView.setText(account.getDirectory());
        }
    }

    // loads configuration bean from database based on entity data
    private SdcardConfig loadAccount() {
        // Only called in state 0, where task is non-null; any read error is logged and gives null.
        try {
            return (SdcardConfig) task.transportInfo.getConfig();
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
    public final void onCheckFinished(boolean connectSuccess, AbstractConfig config) {
        // The dialog is dismissed on both outcomes before the result is handled.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if (!connectSuccess || config == null) {
            // A failed check puts the root back into the path field.
            pathView.setText(sdcardRoot);
        } else {
            // A new task row is inserted first to get its id; a null insert URI leaves the id at
            // 0.
            if (task == null) {
                task = new BackupTask();
                Uri uri = getContentResolver().insert(BackupTaskTable.contentUri, task.toValues());
                task.id = uri == null ? 0 : ContentUris.parseId(uri);
                Toast.makeText(getApplicationContext(), R.string.toast_account_saved, Toast.LENGTH_SHORT).show();
            }

            task.displayName = config.getName();
            try {
                task.transportInfo.setConfig(config);
            } catch (IOException e) {
                Log.e("com.belsanor.backup", e.getMessage(), e);
                // If the config can't be stored, the row is not updated and the form stays open.
                return;
            }

            getContentResolver().update(task.getUri(), task.toValues(), null, null);

            Intent nextActivity;

            if ("restore".equals(operation)) {
                // For an SDCARD transport, each entity row of this task is reset instead of being
                // cleared.
                if (TransportType.SDCARD.name().equals(task.transportInfo.transportType)) {
                    final BackupTask backupTask = task;
                    // The query URI is the entity table, then the task id, then the transport type
                    // name.
                    Uri uri = ContentUris.withAppendedId(EntityTable.contentUri, backupTask.id)
                                         .buildUpon()
                                         .appendPath(backupTask.transportInfo.transportType)
                                         .build();
                    ContentResolver cr = this.getContentResolver();
                    Cursor cursor = cr.query(uri, null, null, null, null);

                    if (cursor != null) {
                        try {
                            // Rewinds to before the first row, so the loop's first moveToNext
                            // lands on row 0.
                            cursor.moveToPosition(-1);
                            while (cursor.moveToNext()) {
                                DataEntity entity = new DataEntity(cursor);
                                // Entities of type SDCARD get false as the last argument; all
                                // other types get true.
                                if (EntityType.SDCARD.name().equals(entity.type))
                                    backupTask.resetEntity(cr, EntityType.valueOf(entity.type), false);
                                else
                                    backupTask.resetEntity(cr, EntityType.valueOf(entity.type), true);
                            }
                        } finally {
                            // The cursor is closed even if reading an entity throws.
                            cursor.close();
                        }
                    }

                    // Run after every entity reset, before the bucket list opens.
                    backupTask.refreshPackages(this);
                } else {
                    // Other transports clear the entities, as the FTP form does.
                    task.clearEntities(this);
                }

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
        ConfigSdcardActivity.connectTask = task;
        progressDialog = ProgressDialog.show(this, null, this.getString(R.string.account_connecting), false);
    }

    /**
     * Handles the change without recreating the activity. The typed name and path are read before
     * setContentView replaces the views, then rebound and restored. The info panel title and the
     * drawer listeners are wired again by hand. Other views, such as the browse row, show their
     * layout defaults afterwards.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        String name = nameEdit.getText().toString();
        String path = pathView.getText().toString();
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_settings_sdcard);
        nameEdit = (EditText) findViewById(R.id.txt_name);
        nameEdit.setSelected(true);
        pathView = (TextView) findViewById(R.id.txt_sdcard_path);
        nameEdit.setText(name);
        pathView.setText(path);

        ((TextView) findViewById(R.id.info_bar_text_title)).setText(R.string.help_configsdcard_title_collapse);
        SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.info_panel_wrapper);
        drawer.setOnDrawerOpenListener(new ConfigSdcardDrawerOpenListener(this));
        drawer.setOnDrawerCloseListener(new ConfigSdcardDrawerCloseListener(this));
    }
}
