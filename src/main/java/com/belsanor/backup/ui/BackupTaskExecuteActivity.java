/*
 * Shows the progress and outcome of the backup task whose id comes in the intent. onCreate loads
 * the task, registers a content observer on its URI and queries its enabled entity types, which
 * handleCursor feeds into the list adapter. On each resume, refreshState reloads the task from the
 * provider. It then switches the layout between the in-progress list, the finished summary, the
 * failure message and the cancelled state, according to the task's progress status. After a
 * finished backup the user can rename it through a BackupTaskAsyncTask held in backupTask, and
 * that field also blocks a second rename while one is pending or running.
 */
package com.belsanor.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.util.ContentQueryHandler;
import com.belsanor.backup.util.CursorHandler;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.entity.BackupEntry;
import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.provider.BackupTaskTable;
import com.belsanor.backup.provider.EntityTypeTable;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.widget.RenameDialog;

import org.json.JSONException;

public class BackupTaskExecuteActivity extends ListActivity implements CursorHandler {

    private static final String TAG = BackupTaskExecuteActivity.class.getSimpleName();

    /**
     * Ids passed to showDialog; onCreateDialog builds the rename dialog for this one and the
     * cancel confirmation for the next.
     */
    private static final int DIALOG_RENAME = 1;

    private static final int DIALOG_BACKUP_CANCEL_CONFIRM = 2;

    private BackupProgressAdapter adapter;

    private TextView statusView;

    private ProgressBar progressBar;

    private Button backgroundButton;

    private Button okButton;

    Button renameButton;

    /**
     * Replaced by refreshState on every reload, so it holds the latest stored progress status and
     * stopped flag rather than the values read in onCreate.
     */
    BackupTask task;

    /**
     * Registered on the task URI in onCreate, including descendant URIs, and unregistered in
     * onDestroy.
     */
    private final ContentObserver observer = new ExecuteContentObserver(this);

    private ContentQueryHandler queryHelper;

    /**
     * Holds the most recent rename task; renameBackup checks its status before creating a new one,
     * and onDestroy cancels it if it is still running.
     */
    BackupTaskAsyncTask backupTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent or a stored task there is nothing to show, so the activity closes
        // before any view is set.
        if (intent == null) {
            finish();
            return;
        }
        // A missing extra yields id 0, which is passed to BackupTask.load like any other id; a
        // null result closes the screen just below.
        long taskId = intent.getLongExtra("com.belsanor.backup.TASK_ID", 0);
        task = BackupTask.load(getContentResolver(), taskId);
        if (task == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_backup_task_execute);
        Tracker.getInstance(this).trackPageView("/Backup");

        progressBar = (ProgressBar) findViewById(R.id.backup_progress_bar);
        UiUtils.applyProgressDrawable(getResources(), progressBar);

        statusView = (TextView) findViewById(R.id.backup_status);
        okButton = (Button) findViewById(R.id.btn_ok);
        renameButton = (Button) findViewById(R.id.btn_rename);

        backgroundButton = (Button) findViewById(R.id.btn_background);
        // The background button is visible from the start; the finished, failed and cancelled
        // states hide it again.
        backgroundButton.setVisibility(View.VISIBLE);
        adapter = new BackupProgressAdapter(this, this);
        setListAdapter(adapter);
        ListView listView = getListView();
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

        // Passing true means changes reported for URIs below the task URI reach the observer as
        // well.
        getContentResolver().registerContentObserver(task.getUri(), true, observer);

        queryHelper = new ContentQueryHandler(getContentResolver(), this);
        // Only enabled entity types are listed, and AUDIO_ALARM is excluded even when enabled; the
        // two args fill the two placeholders in order.
        String selection = "is_enabled = ? AND type <> ?";
        String[] args = new String[]{
                "1", EntityType.AUDIO_ALARM.name()
        };
        queryHelper.queryWithArgs(BackupTaskTable.getEntityTypesUri(task.id), EntityTypeTable.PROJECTION, selection, args, null);
    }

    @Override
    public final void handleCursor(Cursor cursor) {
        // startManagingCursor ties the cursor's lifecycle to the activity, so the activity handles
        // it on stop and destroy.
        startManagingCursor(cursor);
        adapter.changeCursor(cursor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the task every time the screen returns to the foreground, so progress made while
        // it was hidden is shown.
        refreshState();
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
        // Only a task in the RUNNING state is cancelled; cancel(true) also interrupts its worker
        // thread.
        if (backupTask != null && backupTask.getStatus() == AsyncTask.Status.RUNNING) {
            backupTask.cancel(true);
        }
        getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Tracker.getInstance(this).trackEvent("Backup", "Create", "OptionsMenu");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.backup_options, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_backup_cancel);
        // Runs each time the menu is shown, so the cancel entry is enabled only while the task
        // reports itself active.
        item.setEnabled(task.isActive());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_backup_cancel:
                showDialog(DIALOG_BACKUP_CANCEL_CONFIRM);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_BACKUP_CANCEL_CONFIRM: {
                // display stop confirmation dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.cancel_confirmation_title);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.backup_cancel_confirmation_message);
                builder.setCancelable(true);
                builder.setNegativeButton(getString(android.R.string.cancel), null);
                // Only the positive button has a listener; the negative button just dismisses the
                // dialog.
                builder.setPositiveButton(android.R.string.ok, new BackupTaskExecuteDialogClickListener(this));
                dialog = builder.create();
                break;
            }
            case DIALOG_RENAME: {
                RenameDialog renameDialog = new RenameDialog(this, new BackupTaskExecuteInputListener(this));
                dialog = renameDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    }

    /**
     * Renames the finished backup unless a rename is already pending or running.
     */
    void renameBackup(String name) {
        // A rename is refused while the previous BackupTaskAsyncTask is pending or running; a
        // finished one is simply replaced.
        if (backupTask != null && (backupTask.getStatus() == AsyncTask.Status.RUNNING
                || backupTask.getStatus() == AsyncTask.Status.PENDING)) {
            Log.d("com.belsanor.backup", "renameTask.getStatus().name()" + backupTask.getStatus().name());
            return;
        }
        Transport storage;
        // If the task's stored transport info cannot be turned into a Transport, the error is
        // logged and nothing is renamed.
        try {
            storage = task.transportInfo.toTransport();
        } catch (Exception e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
            return;
        }
        // Locates the finished backup by the folder of the task's last run, and carries the new
        // name.
        BackupMeta request = new BackupMeta(this);
        request.setDir(task.progressPath);
        request.setCompressed(task.compressed);
        request.setPassword(task.password);
        request.setName(name);
        Log.d("com.belsanor.backup", request.toString());
        // The async task gets this activity and the transport; execute receives the single request
        // as its varargs array.
        backupTask = new BackupTaskAsyncTask(this, storage);
        backupTask.execute(new BackupMeta[]{request});
    }

    void toggleStopped() {
        // Flips the stopped flag and writes all task values back through the provider at the task
        // URI; refreshState checks this flag for the failed and finished statuses and shows the
        // cancelled state instead.
        task.stopped = !task.stopped;
        getContentResolver().update(task.getUri(), task.toValues(), null, null);
    }

    public void onHomeClick(View v) {
        UiUtils.startMainActivity(this);
    }

    public void onOkClick(View v) {
        UiUtils.startMainActivity(this);
    }

    public void onRenameClick(View v) {
        showDialog(DIALOG_RENAME);
    }

    public void onBackgroundClick(View v) {
        // Opens the task list for the backup operation, filtered to this task's transport type,
        // which that activity requires; the Background extra is added to the same intent.
        Intent intent = BackupTasksActivity.createIntent(this);
        intent.putExtra("Background", true);
        intent.putExtra("TRANSPORT_TYPE", task.getTransportType().name());
        startActivity(intent);
    }

    final void refreshState() {
        try {
            // Reloads by id; a NullPointerException during loading or a null result both finish
            // the activity, so the switch below never sees a missing task.
            task = BackupTask.load(getContentResolver(), task.id);
        } catch (NullPointerException e) {
            finish();
            return;
        }
        if (task == null) {
            finish();
            return;
        }

        // Statuses without a case leave all views as they were.
        switch (task.progressStatus) {
            // Status 100 hides the bar and the list without touching the buttons or status text.
            case 100:
                progressBar.setVisibility(View.GONE);
                findViewById(R.id.list_container).setVisibility(View.GONE);
                break;

            case 200:
                progressBar.setVisibility(View.VISIBLE);
                findViewById(R.id.list_container).setVisibility(View.VISIBLE);
                break;

            case 201:
                // The percent is scaled by 100 before it is set, so 42 percent becomes a progress
                // value of 4200.
                int percent = task.getProgressPercent();
                progressBar.setProgress(percent * 100);
                progressBar.setVisibility(View.VISIBLE);
                findViewById(R.id.list_container).setVisibility(View.VISIBLE);
                break;

            case 400:
                // The finished summary comes from JSON saved in private shared preferences, not
                // from the task row; an empty or missing string leaves the screen unchanged.
                SharedPreferences prefs = getSharedPreferences("com.belsanor.backup.SharedPreferences", MODE_PRIVATE);
                String resultInfo = prefs.getString("backup_result_info", "");
                if (!TextUtils.isEmpty(resultInfo)) {
                    BackupEntry entry = null;
                    try {
                        entry = new BackupEntry(resultInfo);
                    } catch (JSONException e) {
                        Log.e("com.belsanor.backup", e.getMessage(), e);
                    }
                    if (entry != null) {
                        // A run the user stopped is shown as cancelled even though a result entry
                        // exists.
                        if (task.stopped) {
                            showCancelledState();
                        } else {
                            progressBar.setVisibility(View.GONE);
                            findViewById(R.id.list_container).setVisibility(View.GONE);
                            okButton.setVisibility(View.VISIBLE);
                            backgroundButton.setVisibility(View.GONE);
                            renameButton.setVisibility(View.VISIBLE);
                            findViewById(R.id.backup_icon_success).setVisibility(View.VISIBLE);
                            statusView.setVisibility(View.VISIBLE);
                            statusView.setText(R.string.backup_finished);

                            // backup information
                            findViewById(R.id.backup_info_container).setVisibility(View.VISIBLE);

                            TextView nameView = (TextView) findViewById(R.id.backup_info_name);
                            nameView.setText(UiUtils.getTitleOrUntitled(this, entry.name));

                            TextView sizeView = (TextView) findViewById(R.id.backup_info_size);
                            sizeView.setText(Formatter.formatFileSize(this, entry.size));

                            TextView locationView = (TextView) findViewById(R.id.backup_info_location);
                            locationView.setText(entry.describe(this));

                            TextView entitiesView = (TextView) findViewById(R.id.backup_info_entities);
                            String entities = entry.getItems().describe(this);
                            entitiesView.setText(entities);

                            // The section for items that were not saved appears only when their
                            // description is non-empty, and is hidden otherwise.
                            String notRestoredInfo = entry.getFailureItems().describe(this);
                            if (notRestoredInfo.length() > 0) {
                                findViewById(R.id.backup_info_not_restored_container).setVisibility(View.VISIBLE);
                                TextView notRestored = (TextView) findViewById(R.id.backup_not_restored_info);
                                notRestored.setText(notRestoredInfo);
                            } else {
                                findViewById(R.id.backup_info_not_restored_container).setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 300:
                String info = task.progressStatusMessage;
                // A stopped run shows the cancelled state instead of the failure text.
                if (task.stopped) {
                    showCancelledState();
                    break;
                }
                progressBar.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                backgroundButton.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                // isEmpty also covers a null message, so both fall back to the generic failure
                // string.
                if (TextUtils.isEmpty(info)) {
                    info = getString(R.string.backup_failure);
                }
                statusView.setText(info);
                break;

            case 401:
                showCancelledState();
                break;
        }
    }

    /**
     * Called for statuses 300, 400 and 401: hides progress and list, swaps the background button
     * for OK and shows the cancelled text, leaving the rename button and info panels as they are.
     */
    private void showCancelledState() {
        progressBar.setVisibility(View.GONE);
        findViewById(R.id.list_container).setVisibility(View.GONE);
        okButton.setVisibility(View.VISIBLE);
        backgroundButton.setVisibility(View.GONE);
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(R.string.backup_cancelled);
    }

}
