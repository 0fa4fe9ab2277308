/*
 * Shows the entities stored in one backup bucket as a multiple-choice list and lets the user pick
 * which to restore. onCreate reads a BackupRequest and config from the intent or the saved state,
 * builds the transport, and starts an EntityLoadTask that fills BucketEntityAdapter. Checking the
 * applications row hands the request and package list to ApkListActivity. Its result arrives in
 * onActivityResult before onResume runs, and the firstResume flag decides whether onResume
 * unchecks that row. After each change, updateCheckState enables the restore button and swaps the
 * check-all icons depending on whether any row is checked.
 */
package com.belsanor.backup.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.entity.BackupHandler;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.request.BackupRequest;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.transport.TransportFactory;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

import java.util.ArrayList;

public class BucketEntityListActivity extends ListActivity {
	
    AbstractConfig config;
	Transport storage;
    // Restore action to perform
    BackupRequest action;
	
	/**
	 * Package list passed to ApkListActivity under the PACKAGES extra and kept across recreation
	 * through EXTRA_APKLIST.
	 */
	ArrayList packages = new ArrayList();
	
    BucketEntityAdapter adapter;
	private boolean allChecked = false;
	boolean allCheck = false;
    boolean needsRefresh = false;
    /**
     * Set before the APK picker is launched and cleared on a RESULT_OK return, so onResume
     * unchecks the applications row only when the picker came back without a result.
     */
    private boolean firstResume = true;
    boolean allUnCheck = false;
    boolean selectionDirty = false;
    private EntityLoadTask loadTask;
    
    private Button restoreButton;

    static void markNeedsRefresh(BucketEntityListActivity activity) {
        activity.needsRefresh = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_restore_entity);

        Tracker.getInstance(this).trackPageView("/BucketEntityList");

        Intent i = getIntent();
        if (i != null) {
        	action = i.getParcelableExtra("com.belsanor.backup.ACTION");
        	config = i.getParcelableExtra("com.belsanor.backup.CONFIG");
        }
        // Both extras are required, so the activity closes before any view, transport or task is
        // built if either is missing.
        if ((action == null) || (config == null)) {
            finish();
            return;
        }
        
        storage = TransportFactory.createTransport(config);

        // No picker has run yet, so the first onResume after creation must leave the applications
        // row alone.
        firstResume = false;
        // On recreation the saved request replaces the intent's one, so package choices made in
        // the picker survive a rotation or process restart.
        if (savedInstanceState != null) {
            action = (BackupRequest) savedInstanceState.getParcelable(EXTRA_BACKUPACTION);
			packages = savedInstanceState.getParcelableArrayList(EXTRA_APKLIST);
        }

        // Create adapters for our views
        adapter = new BucketEntityAdapter(this, this);
        setListAdapter(adapter);
        // Multiple choice lets the ListView hold the checked state that updateCheckState, onResume
        // and onCheckAllClick read and set.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(R.string.backup_text_entities);
        
        restoreButton = (Button) findViewById(R.id.btn_restore);
        restoreButton.setOnClickListener(new ConfirmDeleteClickListener(this));
        
        UiUtils.setupInfoPanel(this, 
                R.string.help_entity_list_title_collapse,
                R.string.help_entity_list_title_unwrap,
                R.string.help_entity_list_description,
                "BucketEntityList");
        loadEntities();
    }

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_BACKUPACTION, action);
        outState.putParcelableArrayList(EXTRA_APKLIST, packages);
	    // The check-all flags saved here come back in onRestoreInstanceState, which runs after
	    // onCreate.
	    outState.putBoolean("allCheck", this.allCheck);
        outState.putBoolean("allUnCheck", this.allUnCheck);
	}

    @Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.allCheck = savedInstanceState.getBoolean("allCheck");
        this.allUnCheck = savedInstanceState.getBoolean("allUnCheck");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load that is still pending or running is cancelled so it does not keep working for a
        // destroyed activity.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Back from the APK picker without a selection: uncheck the applications row
        if (firstResume) {
            ListView lv = getListView();
            for (int i = lv.getCount() - 1; i >= 0; i--) {
                BackupHandler row = (BackupHandler) adapter.getItem(i);
                if (row.getType() == EntityType.APPLICATIONS) {
                    lv.setItemChecked(i, !firstResume);
                    firstResume = false;
                    break;
                }
            }
        }
        updateCheckState();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Only the SD card transport needs the card. An unmounted or badly removed card ends the
    	// click with a toast before any row logic runs.
    	if (storage.getType() == TransportType.SDCARD) {
	        // Check for SD card not present.  
	        String state = Environment.getExternalStorageState();
	        if (Environment.MEDIA_UNMOUNTED.equals(state) || 
	             Environment.MEDIA_BAD_REMOVAL.equals(state)) {
	            Toast.makeText(getApplicationContext(), R.string.sdunmountedfailure, Toast.LENGTH_LONG).show();
	            return;
	        }
    	}
        // Get item.
        BackupHandler row = (BackupHandler) adapter.getItem(position);
        if (row.getType() == EntityType.APPLICATIONS) {
            // A checked state here means the user just selected the row. The picker is started for
            // a result and the method returns early, so updateCheckState runs later from
            // onActivityResult or onResume.
            if (l.isItemChecked(position)) {
        		firstResume = true;
                Intent i = new Intent(this, ApkListActivity.class);
                // Get the current state and pass it back 
                i.putExtra("com.belsanor.backup.ACTION", action);
                i.putExtra("com.belsanor.backup.PACKAGES", packages);
                startActivityForResult(i, 0);
                return;
            } else {
                // Unchecking the applications row also ends any check-all or uncheck-all state.
                this.allCheck = false;
                this.allUnCheck = false;
                // Unchecking the row drops every chosen package. getSelectedNames may return null.
                ArrayList apps = action.getSelectedNames();
                if (apps != null) apps.clear();
                // We just unchecked it
                adapter.notifyDataSetChanged();
                if (row.getType() == EntityType.APPLICATIONS) {
                    v.invalidate();
                }
            }
        }
        updateCheckState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code is handled by onResume through firstResume.
        if (resultCode == RESULT_OK) {
            // Back from the APK activity with a selection
            action = data.getParcelableExtra("com.belsanor.backup.ACTION");
            firstResume = false;
            this.allUnCheck = false;
            
            // The row follows the picker's choice. With zero selected names it stays unchecked
            // even though the result was OK.
            boolean hasApps = (action.getSelectedNames() != null) && (action.getSelectedNames().size() > 0);
            
            // Go through all of the rows and set any application one as checked as
            // dependent on how many packages got selected.
            ListView lv = getListView();
            for (int i = lv.getCount() - 1; i >= 0; i--) {
                BackupHandler row = (BackupHandler) adapter.getItem(i);
                if (row.getType() == EntityType.APPLICATIONS) {
                    lv.setItemChecked(i, hasApps);
                    break;
                }
            }
            updateCheckState();
        }
    }

    public void onHomeClick(View v) {
    	UiUtils.startMainActivity(this);
    }

    public void onRefreshClick(View v) {
    	loadEntities();
    }
    public void onCheckAllClick(View v) {
        // setCheckAllEnabled overwrites allChecked with whether anything is checked, so this
        // toggle flips from the current state. Example: with two rows checked, allChecked is true,
        // so a click turns it false, sets allUnCheck and unchecks every row. With no rows checked,
        // a click checks every row.
        allChecked = !allChecked;
    	this.allCheck = allChecked;
    	if (this.allCheck == false) {
    		this.allUnCheck = true;
    	}
    	ListView lv = getListView();
    	for (int i = lv.getCount() - 1; i >= 0; i--) {
            lv.setItemChecked(i, allChecked);
        }
    	updateCheckState();
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    private void loadEntities() {
        // An AsyncTask runs only once, so a new task is created only when there is none or the
        // last one finished. If a load is pending or running, this call does nothing. The current
        // request is the task's single parameter.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new EntityLoadTask(this);
            loadTask.execute(action);
        }
    }

    /**
     * Swaps the title bar refresh button for the progress indicator while refreshing, and back
     * again afterwards.
     */
    static void setRefreshing(BucketEntityListActivity activity, boolean refreshing) {
        activity.findViewById(R.id.btn_title_refresh).setVisibility(refreshing ? View.GONE : View.VISIBLE);
        activity.findViewById(R.id.title_refresh_progress).setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    /**
     * Disables first, then re-enables on the first checked row found, so the restore button and
     * check-all icons show whether at least one row is checked. The first loop redraws the list
     * only when an applications row exists and check-all or uncheck-all is in effect.
     */
    final void updateCheckState() {
        setCheckAllEnabled(false);
        ListView lv = getListView();
        for (int i = lv.getCount() - 1; i >= 0; i--) {
            BackupHandler row = (BackupHandler) adapter.getItem(i);
            if (row.getType() == EntityType.APPLICATIONS) {
                if (allCheck || allUnCheck) {
                    lv.invalidate();
                }
            }
        }
        
        for (int i = lv.getCount() - 1; i >= 0; i--) {
            if (lv.isItemChecked(i)) {
                setCheckAllEnabled(true);
                break;
            }
        }
    }
    
    private void setCheckAllEnabled(boolean enabled) {
        restoreButton.setEnabled(enabled);
        findViewById(R.id.btn_title_check_all_on).setVisibility(enabled? View.VISIBLE: View.GONE);
        findViewById(R.id.btn_title_check_all_off).setVisibility(!enabled? View.VISIBLE: View.GONE);
        
        // Keeps onCheckAllClick's toggle in step: after this, a click unchecks every row when
        // something was checked, and checks every row when nothing was.
        this.allChecked = enabled;
    }
    
    /**
     * Bundle keys used only for saved instance state, separate from the intent extra keys passed
     * between activities.
     */
    private static final String EXTRA_BACKUPACTION = "com.belsanor.backup.ui.BUCKET_ENTITY_LIST_ACTIVITY.ACTION";
    private static final String EXTRA_APKLIST = "com.belsanor.backup.ui.BUCKET_ENTITY_LIST_ACTIVITY.APK_LIST";
}
