/*
 * Lists the backup buckets of one transport and lets the user restore, open, rename or delete a
 * bucket. The config arrives under the Operation extra written by createIntent. onResume and the
 * refresh button call startBucketLoad, which runs a ListBucketsTask, and tapping a list item calls
 * that item's select method. showQuickActions stores the bucket in selectedBucket and builds a
 * four-item popup. The static request methods check availability and selectedBucket, then show a
 * numbered dialog. For encrypted buckets, the stored password is checked against the bucket before
 * a restore, open or rename goes ahead, and restore and open pass a BackupRequest plus the config
 * to the next activity.
 */
package com.belsanor.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.entity.BackupHandler;
import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.request.BackupRequest;
import com.belsanor.backup.transport.FileEntry;
import com.belsanor.backup.util.BackupSettings;
import com.belsanor.backup.util.ProgressDialogParams;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;
import com.belsanor.backup.widget.AuthDialog;
import com.belsanor.backup.widget.PasswordDialog;
import com.belsanor.backup.widget.RenameDialog;

import java.util.ArrayList;

public class BucketListActivity extends ListActivity {

	AbstractConfig config;
	/**
	 * Optional account folder. When set, its path goes into each BackupRequest, and it is passed
	 * to the list, delete and save tasks.
	 */
	FileEntry account;
	
	BucketAdapter bucketAdapter;
    /**
     * The bucket the current action applies to. It is set by showQuickActions and cleared when a
     * new list load starts, so any action after a reload needs a fresh selection.
     */
    BackupMeta selectedBucket;
    /**
     * Each task can run only once, so these fields are checked for RUNNING before reuse and
     * replaced once they finish.
     */
    private ListBucketsTask listTask;
	BucketListDeleteTask deleteTask;
	BucketSaveTask renameTask;

    /**
     * Compared with the bucket through checkPassword before an encrypted bucket is restored,
     * opened or renamed.
     */
    String password;
    
    final ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
    
    /**
     * The config is cast to Parcelable and stored under the same Operation key that onCreate reads
     * back.
     */
    public static Intent createIntent(Context context, AbstractConfig config) {
        Intent intent = new Intent(context, BucketListActivity.class);
        intent.putExtra("com.belsanor.backup.Operation", (Parcelable) config);
        return intent;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // A missing intent or a missing config ends the activity without building any views or
        // tasks.
        if (i == null) {
            finish();
        } else {
        	config = i.getParcelableExtra("com.belsanor.backup.Operation");
	        if (config == null) {
	        	finish();
	        } else {
		        entries.clear();
		        setContentView(R.layout.activity_buckets);
		        Tracker.getInstance(this).trackPageView("/BackupTask");
		        TextView title = (TextView) findViewById(R.id.transport_title);
		        title.setText(config.getType().getTitle());
	
		        // The first list task is only created here; it is executed later from onResume
		        // through startBucketLoad.
		        listTask = new ListBucketsTask(this, config);
	            bucketAdapter = new BucketAdapter(this);
	            getListView().setAdapter(bucketAdapter);
	            getListView().setOnCreateContextMenuListener(this);
	
	            UiUtils.setupInfoPanel(this, 
	                    R.string.help_bucketlistactivity_title_collapse,
	                    R.string.help_bucketlistactivity_title_unwrap,
	                    R.string.help_bucketlistactivity_description,
	                    "Buckets");
	        }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so returning from a restore or the entity list reloads the buckets.
        startBucketLoad(account);
    }

    @Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only running tasks are cancelled; a pending task has not started any work.
        if (listTask != null && listTask.getStatus() == AsyncTask.Status.RUNNING) {
        	listTask.cancel(true);
        }
        if (deleteTask != null && deleteTask.getStatus() == AsyncTask.Status.RUNNING) {
            deleteTask.cancel(true);
        }
        if (renameTask != null && renameTask.getStatus() == AsyncTask.Status.RUNNING) {
            renameTask.cancel(true);
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position,
            long id) {
    	ListItem item = (ListItem) bucketAdapter.getItem(position);
        if (item != null) {
        	item.select();
        }
    }
    
    /**
     * Dialog ids: 3 is the restore overwrite confirmation, 4 the delete confirmation, 5 rename, 6
     * to 8 the password prompts before restore, rename and open, and 9 credentials. These are
     * managed dialogs, built once per id and reused by later showDialog calls.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 5:
            dialog = new RenameDialog(this, new BucketListInputListener(this));
            break;
        case 6:
            dialog = new PasswordDialog(this, new BucketListRestorePasswordListener(this));
            break;
        case 7:
            dialog = new PasswordDialog(this, new BucketListRenamePasswordListener(this));
            break;
        case 8:
            dialog = new PasswordDialog(this, new BucketListOpenPasswordListener(this));
            break;
        case 3:
            AlertDialog.Builder overwriteBuilder = new AlertDialog.Builder(this);
            overwriteBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            overwriteBuilder.setTitle(R.string.delete_confirmation_message);
            overwriteBuilder.setMessage(R.string.data_will_be_overwritten_with_the_contents_of_your_backup);
            overwriteBuilder.setCancelable(true);
            overwriteBuilder.setNegativeButton(getText(android.R.string.cancel), null);
            overwriteBuilder.setPositiveButton(
                    android.R.string.ok, new BucketListRestoreConfirmListener(this));
            dialog = overwriteBuilder.create();
            break;
        case 4:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.dialog_delete_confirmation);
            builder.setMessage(R.string.bucket_delete_confirmation_message);
            builder.setCancelable(true);
            builder.setNegativeButton(getText(android.R.string.cancel), null);
            builder.setPositiveButton(
                    android.R.string.ok, new BucketListDeleteConfirmListener(this));
            dialog = builder.create();
            break;
        case 9:
            dialog = new AuthDialog(this, new BucketListCredentialsListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        // Because the rename dialog is reused, the current bucket name is filled in each time it
        // is shown.
        case 5:
            if (selectedBucket != null) {
                RenameDialog rename = (RenameDialog) dialog;
                rename.setName(selectedBucket.getName());
            }
            break;
        default:
            break;
        }
    }

    public void onHomeClick(View v) {
        UiUtils.startMainActivity(this);
    }
    
    public void onRefreshClick(View v) {
        // Skips the reload when the transport cannot currently be reached.
        if (isAvailable()) {
            startBucketLoad(account);
        }
    }

    // Encrypted buckets ask for the password before the overwrite confirmation
    static void requestRestore(BucketListActivity activity) {
        // Does nothing without a reachable transport or a selected bucket.
        if (activity.isAvailable() && activity.selectedBucket != null) {
            if (activity.selectedBucket.isEncrypted()) {
                activity.showDialog(6);
            } else {
                activity.showDialog(3);
            }
        }
    }

    static void requestRename(BucketListActivity activity) {
        if (activity.isAvailable() && activity.selectedBucket != null) {
            // Encrypted buckets ask for the password (id 7) before the rename dialog (id 5)
            // appears.
            if (activity.selectedBucket.isEncrypted()) {
                activity.showDialog(7);
            } else {
                activity.showDialog(5);
            }
        }
    }

    static void requestOpen(BucketListActivity activity) {
        if (activity.isAvailable() && activity.selectedBucket != null) {
            // Unencrypted buckets open at once; encrypted ones first get a password through dialog
            // 8.
            if (activity.selectedBucket.isEncrypted()) {
                activity.showDialog(8);
            } else {
                activity.openEntityList();
            }
        }
    }

    static void requestDelete(BucketListActivity activity) {
        if (activity.isAvailable() && activity.selectedBucket != null) {
            // Deletion always asks for confirmation, whether or not the bucket is encrypted.
            activity.showDialog(4);
        }
    }
    
    /**
     * Mobile data counts only when the settings allow it. The transport type decides whether the
     * network or the mounted SD card is needed.
     */
    final boolean isAvailable() {
    	boolean available = false;
		boolean wifi = BackupSettings.isWifiConnected(this);
        boolean cellular = BackupSettings.isMobileConnected();
        boolean allowCellular = BackupSettings.isMobileAllowed();
        // Example: with Wi-Fi off and mobile data connected but not allowed, the network flag is
        // false. The transport type then decides from that flag and the SD card state whether it
        // can work.
        available = config.getType().isAvailable(wifi || (cellular && allowCellular), BackupSettings.isSdcardMounted());
        return available;
    }
    
    // Reload the list of buckets unless a load is already running
    final void startBucketLoad(FileEntry account) {
        // A pending task, created but never executed, is run as it is; a finished one is replaced
        // because an AsyncTask can run only once. Clearing selectedBucket drops the selection
        // because the list is about to be rebuilt.
        if (listTask.getStatus() != AsyncTask.Status.RUNNING) {
        	if (listTask.getStatus() == AsyncTask.Status.FINISHED) {
        		listTask = new ListBucketsTask(this, config);
        	}
        	listTask.execute(account);
            selectedBucket = null;
        }
    }

    static void startRestore(BucketListActivity activity) {
        if (activity.selectedBucket != null) {
            BackupRequest action = new BackupRequest();
            if (activity.account != null)
                action.setAccountPath(activity.account.getPath());
            action.setBucketDir(activity.selectedBucket.getDir());
            if (activity.selectedBucket.isEncrypted()) {
                // A wrong or missing password stops the restore with a toast. Only a matching
                // password is copied into the request.
                if (!activity.selectedBucket.checkPassword(activity.password)) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_password_bad, Toast.LENGTH_LONG).show();
                    return;
                }
                action.setPassword(activity.password);
            }
            // Restore every entity stored in the bucket
            for (BackupHandler handler : (ArrayList<BackupHandler>) activity.selectedBucket.getOrderedEntities()) {
                action.addEntity(handler.getType());
            }
            // The ACTION and CONFIG keys match those BucketEntityListActivity reads. Here the
            // request goes to RestoreActivity with every entity type already added, in the
            // bucket's order.
            Intent i = new Intent(activity.getApplicationContext(), RestoreActivity.class);
            i.putExtra("com.belsanor.backup.ACTION", action);
            i.putExtra("com.belsanor.backup.CONFIG", (Parcelable) activity.config);
            activity.startActivity(i);
        }
    }
    
    final void openEntityList() {
        if (selectedBucket != null) {
            BackupRequest action = new BackupRequest();
            if (account != null) 
            	action.setAccountPath(account.getPath());
            action.setBucketDir(selectedBucket.getDir());
            if (selectedBucket.isEncrypted()) {
                boolean bucketDecrypted = selectedBucket.checkPassword(password);
                if (bucketDecrypted) {
                    // Set the password
                    action.setPassword(password);
                } else {
                    // Tell the user that we didn't open and leave
                    Toast.makeText(this, R.string.error_password_bad, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Pass it along to the entity list and go
            Intent i = new Intent(BucketListActivity.this, BucketEntityListActivity.class);
            i.putExtra("com.belsanor.backup.ACTION", action);
        	i.putExtra("com.belsanor.backup.CONFIG", (Parcelable) config);
            startActivity(i);

        }
    }

    /**
     * Does nothing without a selected bucket or while a delete runs. A pending task is reused and a
     * finished one replaced.
     */
    static void startDeleteTask(BucketListActivity activity) {
        if (activity.selectedBucket != null
                && (activity.deleteTask == null || activity.deleteTask.getStatus() != AsyncTask.Status.RUNNING)) {
            if (activity.deleteTask == null || activity.deleteTask.getStatus() == AsyncTask.Status.FINISHED) {
                activity.deleteTask = new BucketListDeleteTask(activity,
                        new ProgressDialogParams(activity.getString(R.string.account_connecting)), activity.config,
                        activity.account);
            }
            // The selected bucket is the task's only parameter. The config and account were bound
            // when the task was built, so a reused pending task keeps the values it was created
            // with.
            activity.deleteTask.execute(activity.selectedBucket);
        }
    }

    /**
     * The rename goes through renameTask, so it is skipped while that task runs.
     */
    static void renameBucket(BucketListActivity activity, String name) {
        if (activity.selectedBucket != null
                && (activity.renameTask == null || activity.renameTask.getStatus() != AsyncTask.Status.RUNNING)) {
            if (activity.selectedBucket.isEncrypted()) {
                // For encrypted buckets the password must match. It is then set on the bucket
                // object, together with the new name, before the object goes to the save task.
                if (!activity.selectedBucket.checkPassword(activity.password)) {
                    Toast.makeText(activity, R.string.error_password_bad, Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.selectedBucket.setPassword(activity.password);
            }
            // The new name is written to the in-memory bucket before the save task starts.
            activity.selectedBucket.setName(name);
            if (activity.renameTask == null || activity.renameTask.getStatus() == AsyncTask.Status.FINISHED) {
                activity.renameTask = new BucketSaveTask(activity,
                        new ProgressDialogParams(activity.getString(R.string.account_connecting)), activity.config,
                        activity.account);
            }
            activity.renameTask.execute(activity.selectedBucket);
        }
    }
	
    /**
     * The same title bar swap as BucketEntityListActivity.setRefreshing, written here as an
     * instance method.
     */
    final void setRefreshing(boolean refreshing) {
    	findViewById(R.id.btn_title_refresh).setVisibility(refreshing? View.GONE : View.VISIBLE);
    	findViewById(R.id.title_refresh_progress).setVisibility(refreshing? View.VISIBLE : View.GONE);
    }

    // Quick action popup for a bucket: restore, view, edit, delete
    static void showQuickActions(BucketListActivity activity, View view, BackupMeta bucket) {
        // The bucket is recorded before the popup is built, because the request and start methods
        // read it from selectedBucket rather than taking it as an argument.
        activity.selectedBucket = bucket;
        quickaction.QuickActionMenu quickAction = new quickaction.QuickActionMenu(view);
        quickAction.clear();
        quickaction.QuickActionMenuItem restoreItem = new quickaction.QuickActionMenuItem();
        restoreItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_quick_action_restore));
        restoreItem.setOnClickListener(new BucketListRestoreActionListener(activity, quickAction));
        quickAction.addItem(restoreItem);
        quickaction.QuickActionMenuItem viewItem = new quickaction.QuickActionMenuItem();
        viewItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_quick_action_view));
        viewItem.setOnClickListener(new BucketListOpenActionListener(activity, quickAction));
        quickAction.addItem(viewItem);
        quickaction.QuickActionMenuItem editItem = new quickaction.QuickActionMenuItem();
        editItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_quick_action_edit));
        editItem.setOnClickListener(new BucketListRenameActionListener(activity, quickAction));
        quickAction.addItem(editItem);
        quickaction.QuickActionMenuItem deleteItem = new quickaction.QuickActionMenuItem();
        deleteItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_quick_action_delete));
        deleteItem.setOnClickListener(new BucketListDeleteActionListener(activity, quickAction));
        quickAction.addItem(deleteItem);
        quickAction.show();
    }

}
