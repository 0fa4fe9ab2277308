/*
 * Lists the backup tasks of one transport type and turns a chosen task into the next step of the
 * operation named in the intent. onCreate requires both extras and queries matching tasks ordered
 * by start time, which handleCursor passes to the adapter. Row clicks, the context menu and the
 * quick action popup each set selectedTask, and the open, browse, edit, rename and delete actions
 * then work on that field. Opening checks that the transport is available, then goes to the bucket
 * list for restore, or for backup shows running progress, refuses a second concurrent backup, or
 * asks for confirmation first.
 */
package com.belsanor.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.service.BackupService;
import com.belsanor.backup.util.BackupSettings;
import com.belsanor.backup.util.ContentQueryHandler;
import com.belsanor.backup.util.CursorHandler;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.provider.BackupTaskTable;
import com.belsanor.backup.widget.RenameDialog;

import lib.widget.quickaction.QuickActionItem;
import lib.widget.quickaction.QuickActionWindow;

import java.io.IOException;
import java.io.StreamCorruptedException;

/**
 * Lists the <code>BackupTasks</code> of one transport type. From here the
 * user can create new <code>BackupTasks</code> and rename, edit or delete
 * existing ones.
 */
public class BackupTasksActivity extends ListActivity implements CursorHandler {
    /**
     * Ids handled by onCreateDialog and onPrepareDialog; the activity keeps each dialog after its
     * first creation, so only onPrepareDialog runs on later shows.
     */
    private static final int DIALOG_RENAME = 1;

    static final int DIALOG_DELETE_CONFIRM = 2;

    private static final int DIALOG_EXECUTE_CONFIRM = 3;

    /**
     * Operation to be performed on the selected task: backup or restore.
     */
    String operation;

    /**
     * Set by a row click, by context menu creation and selection, or by showQuickActions, and read
     * by every action method; it is a snapshot built from the cursor row at that moment.
     */
    BackupTask selectedTask;

    private BackupTasksAdapter adapter;

    /**
     * Helper for querying the task list.
     */
    private ContentQueryHandler queryHelper;

    /**
     * Cancelled in onDestroy when it is in the RUNNING state.
     */
    private AsyncTask<?, ?, ?> loadTask;

    /**
     * Name of a TransportType constant; it filters the query and is converted with
     * TransportType.valueOf, which throws for a name that matches no constant.
     */
    private String transportType;

    /**
     * Intents built here always ask for the backup operation; callers must add the TRANSPORT_TYPE
     * extra themselves, or onCreate finishes the activity.
     */
    public static Intent createIntent(Context ctx) {
        Intent intent = new Intent(ctx, BackupTasksActivity.class);
        intent.putExtra("com.belsanor.backup.Operation", "backup");
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // Both the operation and the transport type are required; a missing one closes the
        // activity before any view is set.
        operation = intent.getStringExtra("com.belsanor.backup.Operation");
        if (null == operation) {
            finish();
            return;
        }

        transportType = intent.getStringExtra("TRANSPORT_TYPE");
        if (null == transportType) {
            finish();
            return;
        }


        setContentView(R.layout.activity_backup_tasks);
        Tracker.getInstance(this).trackPageView("/BackupTasks");
        adapter = new BackupTasksAdapter(this, this);
        setListAdapter(adapter);
        // Registers this activity so that long-pressing a row calls onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);

        // load the list
        queryHelper = new ContentQueryHandler(getContentResolver(), this);
        // Selects only tasks of the given transport type, sorted by the start_time column.
        String selection = "transport_type = ?";
        String[] args = new String[]{
                transportType
        };
        queryHelper.queryWithArgs(BackupTaskTable.contentUri, BackupTaskTable.columns, selection, args, "start_time");

        // Any operation other than restore or backup gets no info panel.
        if ("restore".equals(operation)) {
            UiUtils.setupInfoPanel(this, R.string.help_locationactivity_restore_title_collapse, R.string.help_locationactivity_restore_title_unwrap,
                    R.string.help_locationactivity_restore_description, "BackupTasks");
        } else if ("backup".equals(operation)) {
            UiUtils.setupInfoPanel(this, R.string.help_locationactivity_title_collapse, R.string.help_locationactivity_title_unwrap,
                    R.string.help_locationactivity_description, "BackupTasks");
        }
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
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
    }

    @Override
    public final void handleCursor(Cursor cursor) {
        startManagingCursor(cursor);
        adapter.changeCursor(cursor);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Builds a fresh BackupTask from the cursor row at the clicked position before opening it.
        Cursor cursor = (Cursor) adapter.getItem(position);
        selectedTask = new BackupTask(cursor);
        openTask();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Tracker.getInstance(this).trackEvent("BackupTasks", "Create", "OptionsMenu");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.backup_tasks_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.backup_tasks_menu_add:
                onAddClick(null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        Tracker.getInstance(this).trackEvent("BackupTasks", "Create", "ContextMenu");
        // Builds the task for the long-pressed row; if the menu info is not an adapter menu info,
        // no menu items are added.
        selectedTask = taskFromMenuInfo(menuInfo);
        if (selectedTask != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.backup_tasks_context, menu);

            menu.setHeaderTitle(R.string.dialog_title_operations);
            menu.setHeaderIcon(R.drawable.ic_dialog_operations);

            // For SD card tasks, edit is disabled only when external storage is unmounted or was
            // removed badly, and every other state enables it; other transports need storage
            // permission.
            if (selectedTask.getTransportType() == TransportType.SDCARD) {
                String status = Environment.getExternalStorageState();
                if (Environment.MEDIA_UNMOUNTED.equals(status)
                        || Environment.MEDIA_BAD_REMOVAL.equals(status)) {
                    MenuItem edit = menu.findItem(R.id.backup_tasks_menu_edit);
                    edit.setEnabled(false);
                } else {
                    MenuItem edit = menu.findItem(R.id.backup_tasks_menu_edit);
                    edit.setEnabled(true);
                }
            } else {
                boolean enabled = BackupSettings.hasStoragePermission(this);
                MenuItem edit = menu.findItem(R.id.backup_tasks_menu_edit);
                edit.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The task is rebuilt from this item's menu info, so the action applies to the row the
        // menu was opened on; without one the event is consumed by returning true.
        selectedTask = taskFromMenuInfo(item.getMenuInfo());
        if (selectedTask != null) {
            switch (item.getItemId()) {
                case R.id.backup_tasks_menu_browse:
                    openDetail();
                    break;
                case R.id.backup_tasks_menu_rename:
                    showDialog(DIALOG_RENAME);
                    break;
                case R.id.backup_tasks_menu_edit:
                    openEdit();
                    break;
                case R.id.backup_tasks_menu_delete:
                    showDialog(DIALOG_DELETE_CONFIRM);
                    break;
            }
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DIALOG_RENAME:
                RenameDialog renameDialog = new RenameDialog(this, new TaskRenameListener(this));
                dialog = renameDialog;
                break;

            case DIALOG_DELETE_CONFIRM: {
                //
                // Display delete confirmation dialog
                //
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.location_delete_confirmation_title);
                builder.setMessage(R.string.location_delete_confirmation_message);
                builder.setCancelable(true);
                builder.setNegativeButton(getText(android.R.string.cancel), null);
                // Only the positive buttons get listeners; the negative buttons just dismiss the
                // dialog.
                builder.setPositiveButton(android.R.string.ok, new DeleteListener(this));
                dialog = builder.create();
                break;
            }

            case DIALOG_EXECUTE_CONFIRM: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.backup_execute_confirmation_title);
                builder.setMessage(R.string.backup_execute_confirmation_message);
                builder.setCancelable(true);
                builder.setNegativeButton(getText(android.R.string.cancel), null);
                builder.setPositiveButton(android.R.string.ok, new ExecuteConfirmListener(this));
                dialog = builder.create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_RENAME:
                // The rename field is refilled on each show with the selected task's name, fully
                // selected so that typing replaces it; with no selected task the previous text
                // stays.
                if (selectedTask != null) {
                    String name = selectedTask.displayName;
                    EditText input = (EditText) dialog.findViewById(R.id.bucket_name);
                    input.setText(name);
                    input.setSelection(0, name.length());
                }
                break;
        }
    }

    /**
     * Shows the quick action popup for the given task next to the anchor view.
     */
    void showQuickActions(View anchor, BackupTask task) {
        selectedTask = task;
        // Items are added in the order open, view, edit, delete, and each listener also receives
        // the window.
        QuickActionWindow quickActions = new QuickActionWindow(anchor);
        quickActions.setup();

        QuickActionItem openItem = new QuickActionItem();
        // The open icon follows the operation; any other operation leaves that item without an
        // icon.
        if ("restore".equals(operation)) {
            openItem.setIcon(getResources().getDrawable(R.drawable.ic_quick_action_restore));
        } else if ("backup".equals(operation)) {
            openItem.setIcon(getResources().getDrawable(R.drawable.ic_quick_action_backup));
        }
        openItem.setOnClickListener(new QuickActionOpenListener(this, quickActions));
        quickActions.addActionItem(openItem);

        QuickActionItem viewItem = new QuickActionItem();
        viewItem.setIcon(getResources().getDrawable(R.drawable.ic_quick_action_view));
        viewItem.setOnClickListener(new QuickActionBrowseListener(this, quickActions));
        quickActions.addActionItem(viewItem);

        QuickActionItem editItem = new QuickActionItem();
        editItem.setIcon(getResources().getDrawable(R.drawable.ic_quick_action_edit));
        editItem.setOnClickListener(new QuickActionEditListener(this, quickActions));
        quickActions.addActionItem(editItem);

        QuickActionItem deleteItem = new QuickActionItem();
        deleteItem.setIcon(getResources().getDrawable(R.drawable.ic_quick_action_delete));
        deleteItem.setOnClickListener(new QuickActionDeleteListener(this, quickActions));
        quickActions.addActionItem(deleteItem);

        quickActions.show();
    }

    public void onHomeClick(View v) {
        UiUtils.startMainActivity(this);
    }

    final void openTask() {
        if (selectedTask != null) {
            // Availability takes two inputs: storage permission, and whether Wi-Fi and the network
            // are both connected. If the transport type is unavailable, a toast with its message
            // is shown and nothing opens.
            boolean hasController = BackupSettings.hasStoragePermission(this);
            boolean wifi = BackupSettings.isWifiConnected();
            boolean connected = BackupSettings.isNetworkConnected();
            TransportType availableTransportType = TransportType.valueOf(transportType);
            if (!availableTransportType.isAvailable(wifi && connected, hasController)) {
                Toast.makeText(getApplicationContext(), availableTransportType.getUnavailableMessage(wifi && connected, hasController), Toast.LENGTH_LONG).show();
                return;
            }

            // For restore, the bucket list opens for this task id.
            if ("restore".equals(operation)) {
                Intent i = new Intent(this, BucketsActivity.class);
                i.putExtra("com.belsanor.backup.TASK_ID", selectedTask.id);
                startActivity(i);
            } else if ("backup".equals(operation)) {
                // An active task reopens its progress screen; otherwise a new backup is refused
                // while any task is running, and needs confirmation when none is.
                if (selectedTask.isActive()) {
                    Intent i = new Intent(this, BackupTaskExecuteActivity.class);
                    i.putExtra("com.belsanor.backup.TASK_ID", selectedTask.id);
                    startActivity(i);
                } else if (BackupTaskTable.hasRunningTasks(getContentResolver())) {
                    Toast.makeText(this, getString(R.string.another_backup_running), Toast.LENGTH_LONG).show();
                } else {
                    showDialog(DIALOG_EXECUTE_CONFIRM);
                }
            }
        }
    }

    final void openDetail() {
        if (selectedTask != null) {
            Intent i = new Intent(this, BackupTaskDetailActivity.class);
            i.putExtra("com.belsanor.backup.TASK_ID", selectedTask.id);
            startActivity(i);
        }
    }

    final void openEdit() {
        // Opens the configuration activity that the task names for itself; editing and adding both
        // use request code 0.
        Class configActivity = selectedTask.getConfigActivity();
        Intent i = new Intent(this, configActivity);
        i.putExtra("com.belsanor.backup.TASK_ID", selectedTask.id);
        startActivityForResult(i, 0);
    }

    public void onAddClick(View v) {
        TransportType transportType = TransportType.valueOf(this.transportType);
        // The current row count goes to createAddIntent, so with three tasks listed it receives 3.
        startActivityForResult(transportType.createAddIntent(this, adapter.getCount()), 0);
    }

    private BackupTask taskFromMenuInfo(ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo;
        try {
            // A menu info of another type is logged and yields null, which both callers treat as
            // no selection.
            adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e("com.belsanor.backup", "bad menuInfo", e);
            return null;
        }
        Cursor cursor = (Cursor) adapter.getItem(adapterMenuInfo.position);
        return new BackupTask(cursor);
    }

    /**
     * Starts the backup service for the selected task and shows its progress.
     */
    void executeTask() {
        if (selectedTask != null) {
            // Progress is reset in the provider before the service starts, and the progress screen
            // then opens for the same id.
            selectedTask.resetProgress(getContentResolver());
            startService(BackupService.newRunIntent(this, selectedTask.id));
            Intent i = new Intent(this, BackupTaskExecuteActivity.class);
            i.putExtra("com.belsanor.backup.TASK_ID", selectedTask.id);
            startActivity(i);
        }
    }

    void deleteTask() {
        // Deletes the task row through its URI.
        getContentResolver().delete(selectedTask.getUri(), null, null);
    }

    void renameTask(String name) {
        try {
            // The new name goes through the task's config, and displayName is read back from
            // config.getName() so it shows what the config stored; the whole task is then written
            // back through the provider.
            AbstractConfig config = selectedTask.transportInfo.getConfig();
            config.setName(name);
            selectedTask.displayName = config.getName();
            selectedTask.transportInfo.setConfig(config);
            getContentResolver().update(selectedTask.getUri(), selectedTask.toValues(), null, null);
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

}
