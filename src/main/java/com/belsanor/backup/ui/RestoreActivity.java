/*
 * Runs a restore described by a BackupRequest and a config passed in the launching intent, and
 * shows its progress and outcome. The callbacks onRestoreStarted and onItemRestored drive the
 * progress display. Then one of onRestoreFinished, onRestoreFailed or onRestoreCancelled replaces
 * the progress display with a result summary or status text and an OK button. While the task is
 * running, the back key, the home button and the cancel menu item all open a confirmation dialog
 * instead of leaving, and onDestroy cancels a task that is still running. Without both extras the
 * activity finishes at once.
 */
package com.belsanor.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.entity.BackupEntry;
import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.request.BackupRequest;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.transport.TransportFactory;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

import java.util.ArrayList;

public class RestoreActivity extends ListActivity {

	/**
	 * Dialog id of the cancel confirmation that onCreateDialog builds.
	 */
	static final int DIALOG_CANCEL = 2;

	private RestoreTask restoreTask;
	Dialog cancelDialog = null;
	BackupRequest restoreAction;
	AbstractConfig config;
	Transport transport;
	/**
	 * Written by onItemRestored and read by onRestoreFinished for the not-restored summary.
	 */
	final ArrayList restoredItems = new ArrayList();
	RestoreListAdapter resultAdapter; 
	ProgressBar progressBar;
	TextView statusText;
	Button okButton;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because the framework rejects window features
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_restore);        
        Tracker.getInstance(this).trackPageView("/Restore");
        
        Intent i = getIntent();
        if (i != null) {
            // Both extras are required; if either one is absent, or there is no intent, the else
            // branch below finishes the activity.
            restoreAction = (BackupRequest) i.getParcelableExtra("com.belsanor.backup.ACTION");
            config = (AbstractConfig) i.getParcelableExtra("com.belsanor.backup.CONFIG");
        }
        if (restoreAction != null && config != null) {
            transport = TransportFactory.createTransport(config);
            progressBar = (ProgressBar) findViewById(R.id.restore_progress_bar);
            statusText = (TextView) findViewById(R.id.restore_status);
            okButton = (Button) findViewById(R.id.btn_ok);
            findViewById(R.id.list_container).setVisibility(View.VISIBLE);

            // Rows are the items requested for restore; multiple choice mode lets onItemRestored
            // mark single rows as checked.
            resultAdapter = new RestoreListAdapter(this, restoreAction.getItems());
            setListAdapter(resultAdapter);
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            getListView().setItemsCanFocus(false);
            getListView().setClickable(false);
            
            // Starts the restore with the request as its only parameter, unless a task is already
            // running.
            if (restoreTask == null || restoreTask.getStatus() != Status.RUNNING) {
                restoreTask = new RestoreTask(this, this);
                restoreTask.execute(restoreAction);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a task that is still running, so it does not keep working after the screen is
        // gone.
        cancelRestoreTask();
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // cancelDialog is kept until the confirmation is answered, so returning to the activity
        // shows an unanswered confirmation again if it is not already up.
        if (cancelDialog != null && !cancelDialog.isShowing()) {
            cancelDialog.show();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Tracker.getInstance(this).trackEvent("Restore", "Create", "OptionsMenu");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.restore_options, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // After cancel(true) the status can still read RUNNING until the task ends, so isCancelled
        // is checked as well; in both cases the cancel item is hidden and disabled.
        boolean complete = restoreTask.getStatus() != Status.RUNNING || restoreTask.isCancelled();
        menu.findItem(R.id.menu_restore_cancel).setEnabled(!complete);
        menu.findItem(R.id.menu_restore_cancel).setVisible(!complete);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_restore_cancel:
                showDialog(DIALOG_CANCEL);
                break;
            default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_CANCEL:
                // A single helper wrapping this activity is given to all three listeners, so
                // cancel, dismiss and confirm share it.
                RestoreDialogHelper dialogHelper = new RestoreDialogHelper(this);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(dialogHelper.activity);
                builder.setTitle(R.string.cancel_confirmation_title);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.restore_cancel_confirmation_message);
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogCancelListener(dialogHelper));
                builder.setNegativeButton(dialogHelper.activity.getString(android.R.string.cancel), new DialogDismissListener(dialogHelper));
                builder.setPositiveButton(android.R.string.ok, new DialogPositiveListener(dialogHelper));
                
                // Kept in cancelDialog as well as returned, because showDialog caches it per id
                // and onResume relies on the field.
                dialog = cancelDialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    public void onHomeClick(View view) {
        // Only a running task leads to the confirmation; any other status goes straight to the
        // main screen.
        boolean active = restoreTask.getStatus() == Status.RUNNING;
        if (active) {
            showDialog(DIALOG_CANCEL);
        } else {
            UiUtils.startMainActivity(this);
        }
    }
    
    @Override
    public void onBackPressed() {
        boolean active = restoreTask.getStatus() == Status.RUNNING;
        if (active) {
            showDialog(DIALOG_CANCEL);
        } else {
            super.onBackPressed();
        }
    }
    
    public void onOkClick(View view) {
        finish();
    }

    public final void cancelRestoreTask() {
        // Only a running task is cancelled, and interruption is allowed, so a worker thread that
        // is blocked receives an interrupt; the status is logged before and after the call.
        if (restoreTask != null && restoreTask.getStatus() == Status.RUNNING) {
            Log.d("com.belsanor.backup", "RestoreActivity: try cancel: " + restoreTask.getStatus().name());
            restoreTask.cancel(true);
            Log.d("com.belsanor.backup", "RestoreActivity: cancel success: " + restoreTask.getStatus().name());
        }
    }

    void onRestoreStarted() {
        setTitleProgressVisible(true);
        // Builds a two-layer drawable at runtime: the ids tell ProgressBar which layer is the
        // track and which is the fill, and the ClipDrawable shows the left part of the fill in
        // proportion to the current progress.
        Drawable background = getResources().getDrawable(R.drawable.progress_bar_bacground);
        Drawable progress = getResources().getDrawable(R.drawable.progress_bar_progress);
        ClipDrawable clipProgress = new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{background, clipProgress});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        progressBar.setProgressDrawable(layers);
        progressBar.setVisibility(View.VISIBLE);
    }

    // Items that failed to restore are collected for the summary shown when the restore finishes
    void onItemRestored(int progress, EntityType item, boolean success) {
        if (!success) {
            restoredItems.add(item);
        }
        progressBar.setProgress(progress);
        // A row is checked only once progress reaches the bar's maximum; for example, with a max
        // of 100, progress 40 only moves the bar, while progress 100 checks this item's row.
        if (progressBar.getMax() <= progress) {
            int position = resultAdapter.getPosition(item);
            getListView().setItemChecked(position, true);
        }
    }

    void onRestoreFinished(BackupMeta result) {
        // The summary takes its location and type from the config, its item list from all
        // requested items, and its failure list from the items collected in onItemRestored.
        BackupEntry info = new BackupEntry(result);
        info.location = config.getDisplayPath();
        info.type = config.getType().name();
        info.getItems().setTypes(this, restoreAction.getItems());
        info.getFailureItems().setTypes(this, restoredItems);
        setTitleProgressVisible(false);
        progressBar.setVisibility(View.GONE);
        okButton.setVisibility(View.VISIBLE);
        okButton.setEnabled(true);
        findViewById(R.id.backup_icon_success).setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.restore_finished);
        // INVISIBLE keeps the list's space in the layout while the info container is shown in its
        // place.
        findViewById(R.id.list_container).setVisibility(View.INVISIBLE);
        findViewById(R.id.backup_info_container).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.backup_info_name)).setText(UiUtils.getTitleOrUntitled(this, result.getName()));
        ((TextView) findViewById(R.id.backup_info_size)).setText(Formatter.formatFileSize(this, info.size));
        ((TextView) findViewById(R.id.backup_info_location)).setText(info.describe(this));
        String entities = info.getItems().describe(this);
        ((TextView) findViewById(R.id.backup_info_entities)).setText(entities);
        String notRestored = info.getFailureItems().describe(this);
        // An empty description means no items failed, so the not-restored block is hidden.
        if (notRestored.length() > 0) {
            findViewById(R.id.backup_info_not_restored_container).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.backup_not_restored_info)).setText(notRestored);
        } else {
            findViewById(R.id.backup_info_not_restored_container).setVisibility(View.GONE);
        }
    }

    void onRestoreFailed(String error) {
        setTitleProgressVisible(false);
        progressBar.setVisibility(View.GONE);
        okButton.setVisibility(View.VISIBLE);
        okButton.setEnabled(true);
        statusText.setVisibility(View.VISIBLE);
        // Two exact error strings map to localized messages and return early. Any other non-empty
        // text is shown as given, and null or empty falls back to the generic failure message. For
        // example, "socket timeout exception" in lower case does not match and is shown verbatim.
        if (error != null) {
            if (error.equals("Out Of Memory")) {
                statusText.setText(getString(R.string.restore_failure_memory));
                return;
            }
            if (error.equals("Socket Timeout Exception")) {
                statusText.setText(getString(R.string.restore_failure_socket_timeout));
                return;
            }
        }
        if (TextUtils.isEmpty(error)) {
            error = getString(R.string.restore_failure);
        }
        statusText.setText(error);
    }

    void onRestoreCancelled() {
        Log.d("com.belsanor.backup", "RestoreActivity:  onRestoreCanceled: begin");
        setTitleProgressVisible(false);
        progressBar.setVisibility(View.GONE);
        okButton.setVisibility(View.VISIBLE);
        okButton.setEnabled(true);
        statusText.setVisibility(View.VISIBLE);
        // Unlike onRestoreFinished, this leaves the list and summary containers as they were and
        // changes only the status text and the OK button.
        statusText.setText(R.string.restore_cancelled);
        Log.d("com.belsanor.backup", "RestoreActivity:  onRestoreCanceled: end ");
    }
    
    final void setTitleProgressVisible(boolean visible) {
        // This spinner is separate from the per-item progress bar; both are hidden when the
        // restore ends.
        findViewById(R.id.title_refresh_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
