/*
 * Lists the SMB shares reachable with the config passed under "com.belsanor.backup.Operation" and
 * lets the user pick one as the backup directory. An SmbSharesLoadTask fills the list and is
 * started from onResume and from the refresh button. A tap on a share writes its path into the
 * config and starts a ConnectionTestTask, whose onSuccess returns the config with RESULT_OK.
 * onFailure with error code 3 opens the AuthDialog, and any other failure shows a toast. The
 * config and test task are retained over a configuration change, while an unfinished list task is
 * cancelled in onDestroy.
 */
package com.belsanor.backup.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.transport.ConnectionListener;
import com.belsanor.backup.transport.ConnectionTestTask;
import com.belsanor.backup.util.ProgressDialogParams;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;
import com.belsanor.backup.widget.AuthDialog;

import java.util.ArrayList;

import jcifs.smb.SmbFile;

/**
 * Lists the shares reachable with the given SMB config. Picking one sets it as the directory and
 * tests the connection, and on success returns the config under "com.belsanor.backup.Operation"
 * with RESULT_OK.
 */
public class TransportConfigSmbSharesActivity extends ListActivity implements ConnectionListener {

    private RetainedSmbSharesState retainedState;

    /**
     * Config edited on this screen; its directory is set when a share is picked.
     */
    SmbConfig smbConfig;
    ShareListAdapter sharesAdapter;
    private ConnectionTestTask connectTask;
    /**
     * Not retained, so each instance starts its own load from onResume.
     */
    private SmbSharesLoadTask shareListTask;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent passedIntent = getIntent();

        if (passedIntent == null) {
            setResult(RESULT_CANCELED);
            finish();

            return;
        }

        setContentView(R.layout.activity_settings_smb_shares);
        
        Tracker tracker = Tracker.getInstance(this);
        tracker.trackPageView("/Browse");

        ImageView transportIcon = (ImageView) findViewById(R.id.backup_task_transport_icon);
        TextView transportTitle = (TextView) findViewById(R.id.backup_task_transport_title);
        TextView transportInfo = (TextView) findViewById(R.id.backup_task_transport_info);

        sharesAdapter = new ShareListAdapter(this, new ArrayList<SmbShareItem>());

        setListAdapter(sharesAdapter);
        getListView().setOnCreateContextMenuListener(this);

        // Non-null only after a configuration change, and then the retained config is used instead
        // of the intent's extra.
        retainedState = (RetainedSmbSharesState) getLastNonConfigurationInstance();

        if (retainedState != null) {
            smbConfig = retainedState.config;
            connectTask = retainedState.connectTask;

            if (connectTask != null) {
                // Passes this instance to the test still running from the previous instance.
                connectTask.attach(this);
            }
        } else {
            retainedState = new RetainedSmbSharesState();

            smbConfig = passedIntent.getParcelableExtra("com.belsanor.backup.Operation");

            // Without a config there is nothing to list, so the screen ends as cancelled.
            if (smbConfig == null) {
                setResult(RESULT_CANCELED);
                finish();

                return;
            }
        }

        transportIcon.setImageResource(smbConfig.getType().getIconResId());
        transportTitle.setText(smbConfig.getType().getTitle());
        transportInfo.setText(smbConfig.getDisplayPath());
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();

        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override protected void onResume() {
        super.onResume();

        // Reloads on every resume, including the first one after onCreate. loadShares skips the
        // call while a load is still running.
        loadShares();
    }

    @Override protected void onDestroy() {
        if (shareListTask != null) {
            if (shareListTask.getStatus() != AsyncTask.Status.FINISHED) {
                // cancel(true) may interrupt the running load. The task is not handed to the next
                // instance, which starts its own.
                shareListTask.cancel(true);
            }
        }

        if (connectTask != null) {
            connectTask.dismissDialog();
        }

        super.onDestroy();
    }

    /**
     * Only the config and test task go to the next instance; the share list is loaded again.
     */
    @Override public Object onRetainNonConfigurationInstance() {
        retainedState.config = smbConfig;
        retainedState.connectTask = connectTask;

        return retainedState;
    }

    @Override protected void onListItemClick(ListView parent, View view, int position, long id) {
        SmbFile file = ((SmbShareItem) sharesAdapter.getItem(position)).smbFile;

        String targetPath = file.getPath(),
               sharePath = targetPath.substring(targetPath.indexOf("/" + file.getShare(), "smb://".length()));

        if (!sharePath.startsWith("/")) {
            sharePath = "/" + sharePath;
        }

        if (!sharePath.endsWith("/")) {
            sharePath += "/";
        }

        smbConfig.setDirectory(sharePath);

        startConnect();
    }

    /**
     * Id 1 is the AuthDialog that onFailure shows for error code 3; its listener is built with
     * this activity.
     */
    @Override protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case 1:
                dialog = new AuthDialog(this, new SmbSharesSelectionListener(this));
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    public void onHomeClick(View view) {
        UiUtils.startMainActivity(this);
    }

    public void onRefreshClick(View view) {
        loadShares();
    }

    private void loadShares() {
        // Starts a load only when none has run or the last one has finished, so repeated refresh
        // taps or resumes never run two at once.
        if (shareListTask == null || (shareListTask.getStatus() == AsyncTask.Status.FINISHED)) {
            shareListTask = (SmbSharesLoadTask) new SmbSharesLoadTask(this).execute(smbConfig);
        }
    }

    final void startConnect() {
        // Same guard as loadShares, so a second tap while a test is running starts nothing.
        if (connectTask == null || (connectTask.getStatus() == AsyncTask.Status.FINISHED)) {
            ProgressDialogParams params = new ProgressDialogParams(getString(R.string.account_connecting));

            connectTask = new ConnectionTestTask(this, this, params);
            connectTask.execute(smbConfig);
        }
    }

    // Swaps the title bar refresh button for a progress indicator while shares are loading
    static void setRefreshing(TransportConfigSmbSharesActivity activity, boolean refreshing) {
        activity.findViewById(R.id.btn_title_refresh).setVisibility(refreshing ? View.GONE : View.VISIBLE);
        activity.findViewById(R.id.title_refresh_progress).setVisibility(!refreshing ? View.GONE : View.VISIBLE);
    }

    @Override
    final public void onSuccess(AbstractConfig config) {
        if (config == null) {
            return;
        }

        final Intent data = new Intent();
        final Parcelable entity = (Parcelable) config;

        data.putExtra("com.belsanor.backup.Operation", entity);

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    final public void onFailure(int errorCode, String errorMessage) {
        // Code 3 opens dialog 1, the AuthDialog; every other code shows the message as a toast and
        // leaves the list open.
        if (errorCode == 3) {
            showDialog(1);
        } else {
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
