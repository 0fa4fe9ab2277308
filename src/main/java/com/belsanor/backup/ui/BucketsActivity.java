/*
 * Shows the backup buckets stored at one backup task's transport and lets the user restore,
 * rename, delete or open a bucket's data. onCreate loads the task named in the launching intent,
 * builds its transport, picks a layout by mode, and creates the async load, delete and rename
 * tasks and the list adapter; onResume then starts loading the list. A list tap, context menu item
 * or quick action records the target in selectedBucket, and the show methods check storage and
 * encryption before opening a numbered dialog. The dialog listeners and other same-package classes
 * then reach the package-visible action methods, which read the shared selectedBucket and password
 * fields.
 */
package com.belsanor.backup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.entity.BackupHandler;
import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.request.BackupRequest;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.transport.TransportFactory;
import com.belsanor.backup.util.BackupSettings;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;
import com.belsanor.backup.widget.PasswordDialog;
import com.belsanor.backup.widget.RenameDialog;

import java.io.IOException;
import java.io.StreamCorruptedException;

import lib.quickaction.popup.QuickActionItem;
import lib.quickaction.popup.QuickActionPopup;

@Deprecated
public class BucketsActivity extends ListActivity {

    /**
     * Read from the intent extra; it is 0 when the extra is absent, and the task lookup then
     * decides whether the activity stays open.
     */
    private long taskId;
    BackupTask backupTask;
    /**
     * Transport built from the task's transport info. It is handed to every async task, and
     * onActivityResult replaces it when the user picks a new directory.
     */
    Transport transportConfig;
    private BucketLoadTask loadTask;
    BucketsAdapter bucketAdapter;
    /**
     * Despite its name, this holds the BucketDeleteTask that deleteBucket runs.
     */
    BucketDeleteTask restoreTask;
    /**
     * Despite its name, this holds the BucketBackupTask that renameBucket runs.
     */
    BucketBackupTask renameTask;
    /**
     * Target of the next action. A list tap, the context menu and showQuickActions set it, and
     * loadBuckets clears it whenever a load starts.
     */
    BackupMeta selectedBucket;
    /**
     * Compared via checkPassword in startRestore, openBucketEntities and renameBucket. This class
     * never assigns it, so it must be set before those run on an encrypted bucket.
     */
    String password;
    /**
     * "backup" when the launching intent carries CATEGORY_TAB, otherwise "restore". It chooses the
     * layout, and whether the header and refresh controls exist.
     */
    String mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        // Without an intent there is no task id, so the activity closes before touching any views.
        if (intent == null) {
            finish();
            return;
        }
        taskId = intent.getLongExtra("com.belsanor.backup.TASK_ID", 0);

        backupTask = BackupTask.load(getContentResolver(), taskId);

        if (backupTask == null) {
            finish();
            return;
        }

        // Any failure while building the transport ends the activity, because every task created
        // below needs it.
        try {
            transportConfig = backupTask.transportInfo.toTransport();
        } catch (Exception e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
            finish();
            return;
        }

        mode = intent.hasCategory(Intent.CATEGORY_TAB) ? "backup" : "restore";

        // Only the restore layout has the info panel and header views, so populateHeader must stay
        // inside this branch.
        if ("restore".equals(mode)) {
            setContentView(R.layout.activity_buckets);
            UiUtils.setupInfoPanel(this,
                    R.string.help_bucketlistactivity_title_collapse,
                    R.string.help_bucketlistactivity_title_unwrap,
                    R.string.help_bucketlistactivity_description,
                    "Buckets");
            populateHeader();
        } else {
            setContentView(R.layout.activity_buckets_content);
        }
        Tracker.getInstance(this).trackPageView("/BackupTask");

        // All three tasks are created here because deleteBucket and renameBucket call getStatus on
        // them without a null check.
        loadTask = new BucketLoadTask(this, this, transportConfig);
        restoreTask = new BucketDeleteTask(this, transportConfig);
        renameTask = new BucketBackupTask(this, transportConfig);
        bucketAdapter = new BucketsAdapter(this, this);
        getListView().setAdapter(bucketAdapter);
        getListView().setOnCreateContextMenuListener(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();

        // Asks for a 32-bit RGBA window surface.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    public void onFindClick(View view) {
        // Request code 0 opens the directory browser for the task's config. Any exception from
        // reading the config is logged and nothing is launched.
        try {
            startActivityForResult(BrowseActivity.createIntent(this, backupTask.transportInfo.getConfig()), 0);
        } catch (StreamCorruptedException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, and the request code is not checked, so every successful
        // result is treated as a chosen directory.
        if (resultCode == Activity.RESULT_OK) {
            String directory = data.getStringExtra("com.belsanor.backup.Path");
            AbstractConfig config = null;
            try {
                config = backupTask.transportInfo.getConfig();
            } catch (StreamCorruptedException e) {
                Log.e("com.belsanor.backup", e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                Log.e("com.belsanor.backup", e.getMessage(), e);
            } catch (IOException e) {
                Log.e("com.belsanor.backup", e.getMessage(), e);
            } catch (ClassNotFoundException e) {
                Log.e("com.belsanor.backup", e.getMessage(), e);
            }
            // The chosen directory is written into the config, stored back into the task's
            // transport info, and used to build a new transport.
            config.setDirectory(directory);
            try {
                backupTask.transportInfo.setConfig(config);
            } catch (IOException e) {
                Log.e("com.belsanor.backup", e.getMessage(), e);
            }
            transportConfig = TransportFactory.createTransport(config);
            // Persists the changed task through the content resolver so the new directory survives
            // this screen.
            getContentResolver().update(backupTask.getUri(), backupTask.toValues(), null, null);

            // The UI and all three tasks are rebuilt exactly as in onCreate, so later loads,
            // deletes and renames use the new transport. Android delivers this result before
            // onResume, so the reload in onResume already sees the new loadTask.
            if ("restore".equals(mode)) {
                setContentView(R.layout.activity_buckets);
                UiUtils.setupInfoPanel(this,
                        R.string.help_bucketlistactivity_title_collapse,
                        R.string.help_bucketlistactivity_title_unwrap,
                        R.string.help_bucketlistactivity_description,
                        "Buckets");
                populateHeader();
            } else {
                setContentView(R.layout.activity_buckets_content);
            }
            Tracker.getInstance(this).trackPageView("/BackupTask");

            loadTask = new BucketLoadTask(this, this, transportConfig);
            restoreTask = new BucketDeleteTask(this, transportConfig);
            renameTask = new BucketBackupTask(this, transportConfig);
            bucketAdapter = new BucketsAdapter(this, this);
            getListView().setAdapter(bucketAdapter);
            getListView().setOnCreateContextMenuListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every time the screen returns to the foreground, including after a restore or a
        // directory change.
        loadBuckets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only tasks in the RUNNING state are cancelled, with interruption; pending or finished
        // tasks are left alone.
        if ((loadTask != null) && (loadTask.getStatus() == AsyncTask.Status.RUNNING)) {
            loadTask.cancel(true);
        }
        if ((restoreTask != null) && (restoreTask.getStatus() == AsyncTask.Status.RUNNING)) {
            restoreTask.cancel(true);
        }
        if ((renameTask != null) && (renameTask.getStatus() == AsyncTask.Status.RUNNING)) {
            renameTask.cancel(true);
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        // A plain tap goes straight into the restore flow for that row.
        selectedBucket = (BackupMeta) bucketAdapter.getItem(position);
        showRestoreDialog();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Tracker.getInstance(this).trackEvent("BucketList", "Create", "ContextMenu");
        super.onCreateOptionsMenu(menu);
        menu.setHeaderTitle(R.string.dialog_title_operations);
        menu.setHeaderIcon(R.drawable.ic_dialog_operations);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bucket_list_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // This can be null when the menu info is not adapter info. Each show method then does
        // nothing, though the item still counts as handled.
        selectedBucket = getSelectedBucket(item.getMenuInfo());

        switch (item.getItemId()) {
            case R.id.menu_bucket_list_rename: {
                showRenameDialog();
                break;
            }
            case R.id.menu_bucket_list_delete: {
                showDeleteDialog();
                break;
            }
            case R.id.menu_bucket_list_restore: {
                showRestoreDialog();
                break;
            }
            case R.id.menu_bucket_list_select_data: {
                showSelectDataDialog();
                break;
            }
            // Returning false for unknown items lets the framework pass them to other handlers.
            default: {
                handled = false;
                break;
            }
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 3 confirms a restore, 4 confirms a delete, and 5 asks for a new name. Ids 6,
        // 7 and 8 ask for the password before a restore, a rename or opening the data. Activity
        // creates each managed dialog once and reuses it afterwards.
        Dialog dialog = null;

        switch (id) {
            case 3: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.delete_confirmation_message);
                builder.setMessage(R.string.data_will_be_overwritten_with_the_contents_of_your_backup);
                builder.setCancelable(true);
                builder.setNegativeButton(getText(android.R.string.cancel), null);
                builder.setPositiveButton(android.R.string.ok, new RestoreConfirmListener(this));

                dialog = builder.create();
                break;
            }
            case 4: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.dialog_delete_confirmation);
                builder.setMessage(R.string.bucket_delete_confirmation_message);
                builder.setCancelable(true);
                builder.setNegativeButton(getText(android.R.string.cancel), null);
                builder.setPositiveButton(android.R.string.ok, new DeleteConfirmListener(this));

                dialog = builder.create();
                break;
            }
            case 5: {
                dialog = new RenameDialog(this, new RenameListener(this));
                break;
            }
            case 6: {
                dialog = new PasswordDialog(this, new RestorePasswordListener(this));
                break;
            }
            case 7: {
                dialog = new PasswordDialog(this, new RenamePasswordListener(this));
                break;
            }
            case 8: {
                dialog = new PasswordDialog(this, new SelectDataPasswordListener(this));
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            // The managed rename dialog is reused, so its text is reset to the current bucket's
            // name each time it is shown.
            case 5: {
                if (selectedBucket != null) {
                    ((RenameDialog) dialog).setName(selectedBucket.getName());
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public void onHomeClick(View view) {
        UiUtils.startMainActivity(this);
    }

    public void onRefreshClick(View view) {
        // The list is refreshed only while the storage or network the transport needs is present;
        // otherwise isStorageAvailable has already shown a toast.
        if (isStorageAvailable()) {
            loadBuckets();
        }
    }

    final void showRestoreDialog() {
        // An encrypted bucket asks for the password first (dialog 6); a plain one goes to the
        // overwrite confirmation (dialog 3).
        if (isStorageAvailable() && (selectedBucket != null)) {
            if (selectedBucket.isEncrypted()) {
                showDialog(6);
            } else {
                showDialog(3);
            }
        }
    }

    final void showRenameDialog() {
        // An encrypted bucket needs the password (dialog 7) before the rename dialog (5).
        if (isStorageAvailable() && (selectedBucket != null)) {
            if (selectedBucket.isEncrypted()) {
                showDialog(7);
            } else {
                showDialog(5);
            }
        }
    }

    final void showSelectDataDialog() {
        // An unencrypted bucket opens its entity list at once with no dialog.
        if (isStorageAvailable() && (selectedBucket != null)) {
            if (selectedBucket.isEncrypted()) {
                showDialog(8);
            } else {
                openBucketEntities();
            }
        }
    }

    final void showDeleteDialog() {
        // Deleting asks only for confirmation, even for an encrypted bucket.
        if (isStorageAvailable() && (selectedBucket != null)) {
            showDialog(4);
        }
    }

    private boolean isStorageAvailable() {
        // Returns false when no task is loaded. Otherwise the result is true unless the transport
        // type fails its check.
        boolean isAvailable = false;
        if (backupTask != null) {
            isAvailable = true;

            switch (backupTask.getTransportType()) {
                // Only the unmounted and bad-removal states block SD card access. For example,
                // MEDIA_MOUNTED or MEDIA_SHARED still count as available.
                case SDCARD: {
                    String sdState = Environment.getExternalStorageState();
                    if (Environment.MEDIA_UNMOUNTED.equals(sdState) || Environment.MEDIA_BAD_REMOVAL.equals(sdState)) {
                        isAvailable = false;
                        Toast.makeText(getApplicationContext(), R.string.sdunmountedfailure, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // The FTP, Dropbox and SMB transports need a network connection; any other type is
                // always treated as available.
                case FTP:
                case DROPBOX:
                case SMB: {
                    if (!BackupSettings.isNetworkAvailable(this)) {
                        isAvailable = false;
                        Toast.makeText(getApplicationContext(), R.string.networkfailure, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        }
        return isAvailable;
    }

    private BackupMeta getSelectedBucket(ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo;

        // A menu info of the wrong type is logged and yields null instead of throwing.
        try {
            adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e("com.belsanor.backup", "bad menuInfo", e);

            return null;
        }
        return (BackupMeta) bucketAdapter.getItem(adapterMenuInfo.position);
    }

    /**
     * Fills the restore layout's header from the task. The lock icon is shown only when the task
     * has a password.
     */
    private void populateHeader() {
        ImageView imageView = (ImageView) findViewById(R.id.backup_task_transport_icon);
        TextView textView = (TextView) findViewById(R.id.backup_task_transport_title);
        TextView infoView = (TextView) findViewById(R.id.backup_task_transport_info);
        ImageView encrypted = (ImageView) findViewById(R.id.backup_task_encrypted);
        imageView.setImageResource(backupTask.transportInfo.icon);
        textView.setText(backupTask.transportInfo.displayName);
        infoView.setText(backupTask.transportInfo.description);
        encrypted.setVisibility(backupTask.hasPassword() ? View.VISIBLE : View.GONE);

        TextView mainTitle = (TextView) findViewById(R.id.title_text);
        mainTitle.setText(backupTask.displayName);
    }

    final void loadBuckets() {
        // Nothing happens while a load is running. A PENDING task, such as the one from onCreate
        // on the first resume, is executed as it is. A FINISHED task is replaced, because an
        // AsyncTask can execute only once.
        if ((loadTask == null) || (loadTask.getStatus() != AsyncTask.Status.RUNNING)) {
            if ((loadTask == null) || (loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                loadTask = new BucketLoadTask(this, this, transportConfig);
            }
            loadTask.execute(backupTask);
            // The list is about to be reloaded, so the old selection no longer points at a shown
            // row.
            selectedBucket = null;
        }
    }

    final void startRestore() {
        if (selectedBucket != null) {
            AbstractConfig config = null;
            try {
                // If the config can't be read, no restore is started; the error is only logged.
                config = backupTask.transportInfo.getConfig();
            } catch (Exception e) {
                Log.e("com.belsanor.backup", e.getMessage(), e);
                return;
            }

            final BackupRequest action = new BackupRequest();

            action.setAccountPath("");
            action.setBucketDir(selectedBucket.getDir());

            // An encrypted bucket passes on the stored password only after checkPassword accepts
            // it. A wrong password shows a toast, and RestoreActivity is not started.
            if (selectedBucket.isEncrypted()) {
                if (selectedBucket.checkPassword(password)) {
                    action.setPassword(password);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.error_password_bad, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // restore every entity stored in the bucket
            for (BackupHandler entity : selectedBucket.getOrderedEntities()) {
                action.addEntity(entity.getType());
            }

            // RestoreActivity receives the request and the config as extras. The config is cast to
            // Parcelable, so a config class that isn't Parcelable throws ClassCastException here.
            final Intent intent = new Intent(getApplicationContext(), RestoreActivity.class);
            intent.putExtra("com.belsanor.backup.ACTION", action);
            intent.putExtra("com.belsanor.backup.CONFIG", (Parcelable) config);
            startActivity(intent);
        }
    }

    /**
     * Builds the same request as startRestore but adds no entities, and opens
     * BucketEntityListActivity so the user picks the data there.
     */
    final void openBucketEntities() {
        if (selectedBucket != null) {
            AbstractConfig config = null;
            try {
                config = backupTask.transportInfo.getConfig();
            } catch (Exception e) {
                Log.e("com.belsanor.backup", e.getMessage(), e);
                return;
            }

            final BackupRequest action = new BackupRequest();

            action.setAccountPath("");
            action.setBucketDir(selectedBucket.getDir());

            if (selectedBucket.isEncrypted()) {
                if (selectedBucket.checkPassword(password)) {
                    action.setPassword(password);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.error_password_bad, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            final Intent intent = new Intent(BucketsActivity.this, BucketEntityListActivity.class);
            intent.putExtra("com.belsanor.backup.ACTION", action);
            intent.putExtra("com.belsanor.backup.CONFIG", (Parcelable) config);
            startActivity(intent);
        }
    }

    final void deleteBucket() {
        // Follows the same reuse rule as loadBuckets: it is skipped while a delete runs, and a
        // FINISHED task is replaced before executing on the selected bucket.
        if ((restoreTask.getStatus() != AsyncTask.Status.RUNNING) && (selectedBucket != null)) {
            if (restoreTask.getStatus() == AsyncTask.Status.FINISHED) {
                restoreTask = new BucketDeleteTask(this, transportConfig);
            }
            restoreTask.execute(selectedBucket);
        }
    }

    final void renameBucket(String name) {
        // Skipped when nothing is selected or a rename is already running; a finished task is
        // replaced, since it can't be executed twice.
        if ((selectedBucket != null) && (renameTask.getStatus() != AsyncTask.Status.RUNNING)) {
            if (renameTask.getStatus() == AsyncTask.Status.FINISHED) {
                renameTask = new BucketBackupTask(this, transportConfig);
            }

            // For an encrypted bucket, a wrong password stops the rename with a short toast. A
            // correct one is copied onto the bucket before the task runs.
            if (selectedBucket.isEncrypted()) {
                if (!selectedBucket.checkPassword(password)) {
                    Toast.makeText(getBaseContext(), R.string.toast_location_password_incorrect, Toast.LENGTH_SHORT).show();
                    return;
                }
                selectedBucket.setPassword(password);
            }
            // The new name is set on the selected bucket object itself before the task is executed
            // with it.
            selectedBucket.setName(name);
            renameTask.execute(selectedBucket);
        }
    }

    final void setRefreshing(boolean refreshing) {
        // the refresh controls only exist in the restore layout
        if ("restore".equals(mode)) {
            // While refreshing, the refresh button is hidden and the progress indicator shown;
            // when done, the two swap back.
            findViewById(R.id.btn_title_refresh).setVisibility(refreshing ? View.GONE : View.VISIBLE);
            findViewById(R.id.title_refresh_progress).setVisibility(refreshing ? View.VISIBLE : View.GONE);
        }
    }

    final void showQuickActions(View anchor, BackupMeta bucket) {
        // The quick action listeners act on selectedBucket, so it must be set before the popup
        // appears.
        selectedBucket = bucket;

        // prepare is called before any items are added. Items appear in the order they are added:
        // restore, view, edit, delete.
        QuickActionPopup popup = new QuickActionPopup(anchor);
        popup.prepare();

        QuickActionItem restoreItem = new QuickActionItem();
        restoreItem.setIcon(getResources().getDrawable(R.drawable.ic_quick_action_restore));
        // Each listener gets the popup as well as this activity.
        restoreItem.setOnClickListener(new QuickRestoreListener(this, popup));
        popup.addItem(restoreItem);

        QuickActionItem viewItem = new QuickActionItem();
        viewItem.setIcon(getResources().getDrawable(R.drawable.ic_quick_action_view));
        viewItem.setOnClickListener(new QuickViewListener(this, popup));
        popup.addItem(viewItem);

        QuickActionItem editItem = new QuickActionItem();
        editItem.setIcon(getResources().getDrawable(R.drawable.ic_quick_action_edit));
        editItem.setOnClickListener(new QuickEditListener(this, popup));
        popup.addItem(editItem);

        QuickActionItem deleteItem = new QuickActionItem();
        deleteItem.setIcon(getResources().getDrawable(R.drawable.ic_quick_action_delete));
        deleteItem.setOnClickListener(new QuickDeleteListener(this, popup));
        popup.addItem(deleteItem);

        popup.show();
    }
}
