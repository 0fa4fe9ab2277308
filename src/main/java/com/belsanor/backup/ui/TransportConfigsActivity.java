/*
 * Lists the saved transport configs for one transport type, sorted by display name, and lets the
 * user open, add, edit or delete them. onCreate reads the type from the intent, finishing if it is
 * missing, and queries the config table. The cursor comes back through handleCursor into the
 * adapter. Clicking a row opens the bucket browser for that config. Adding and editing both open
 * the type's own config editor, and editing adds the config id. Deletion is confirmed through
 * dialog 1 and carried out by deleteSelectedConfig on selectedConfig.
 */
package com.belsanor.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.model.ConfigEntity;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.provider.TransportConfigTable;
import com.belsanor.backup.util.ContentQueryHandler;
import com.belsanor.backup.util.CursorHandler;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

import java.io.IOException;

public class TransportConfigsActivity extends ListActivity implements CursorHandler {

// ------------------------------ FIELDS ------------------------------

	private String transportType;

	private TransportConfigsAdapter adapter;

	/**
	 * The config the delete confirmation acts on; deleteSelectedConfig does nothing while this is
	 * null.
	 */
	ConfigEntity selectedConfig;

	ContentQueryHandler queryHelper;

// --------------------------- CONSTRUCTORS ---------------------------

	public static Intent createIntent(Context context, String transportType) {
		// The type string must be a TransportType constant name, since onAddClick and editConfig
		// pass it to valueOf, which throws otherwise.
		Intent intent = new Intent(context, TransportConfigsActivity.class);
		intent.putExtra("TRANSPORT_TYPE", transportType);
		return intent;
	}

// ------------------------ CANONICAL METHODS ------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		// A missing intent or extra finishes the activity before any content, adapter or
		// queryHelper is set up.
		if (intent == null) {
			finish();
		} else {
			transportType = intent.getStringExtra("TRANSPORT_TYPE");

			if (transportType == null) {
				finish();
			} else {
				setContentView(R.layout.activity_backup_tasks);
				Tracker.getInstance(this).trackPageView("/TransportConfigsActivity");

				adapter = new TransportConfigsAdapter(this, this);
				setListAdapter(adapter);

				// Registers the activity as the context menu creator for list rows.
				getListView().setOnCreateContextMenuListener(this);

				queryHelper = new ContentQueryHandler(getContentResolver(), this);

				final Uri uri = TransportConfigTable.buildTransportTypeUri(transportType);
				// The query runs once per create, with rows ordered by the display_name column;
				// this activity is passed as the handler that receives the cursor.
				queryHelper.queryWithArgs(uri, TransportConfigTable.PROJECTION, null, null, "display_name");
			}
		}
	}


	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Window window = getWindow();
		// An RGBA_8888 window format gives a 32-bit surface, which reduces banding in gradients.
		window.setFormat(PixelFormat.RGBA_8888);
	}

// ------------------------ INTERFACE METHODS ------------------------


// --------------------- Interface CursorHandler ---------------------

	@Override
	public final void handleCursor(Cursor cursor) {
		// startManagingCursor ties the cursor to the activity lifecycle, and changeCursor closes
		// the cursor the adapter held before.
		startManagingCursor(cursor);
		adapter.changeCursor(cursor);
	}




// -------------------------- OTHER METHODS --------------------------
	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		final ConfigEntity item = adapter.getItem(position);
		openBuckets(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Tracker.getInstance(this).trackEvent("TransportConfigsActivity", "Create", "OptionsMenu");

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.backup_tasks_options, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the add item has its own action; the superclass call runs for every item and its
		// result is returned.
		switch (item.getItemId()) {
			case R.id.backup_tasks_menu_add:
				onAddClick(null);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;

		switch (id) {
			// location delete confirmation
			case 1: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.location_delete_confirmation_title);
				builder.setMessage(R.string.location_delete_confirmation_message);
				builder.setCancelable(true);
				// A null listener makes Cancel simply close the dialog.
				builder.setNegativeButton(getText(android.R.string.cancel), null);
				builder.setPositiveButton(android.R.string.ok, new TransportConfigsDialogClickListener(this));
				dialog = builder.create();
				break;
			}
			default: {
				// Unknown ids go to the base class, which returns null.
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	public void onHomeClick(View v) {
		UiUtils.startMainActivity(this);
	}

	public void onAddClick(View view) {
		// valueOf throws IllegalArgumentException if transportType names no TransportType
		// constant.
		startActivityForResult(TransportType.valueOf(transportType).createConfigIntent(this), 0);
	}

	public final void openBuckets(ConfigEntity config) {
		// If the stored config cannot be read, the null result is passed on to
		// BucketListActivity.createIntent as it is.
		final AbstractConfig transportConfig = loadTransportConfig(config);
		final Intent intent = BucketListActivity.createIntent(this, transportConfig);
		startActivity(intent);
	}

	// Returns null if the stored config cannot be read.
	private static AbstractConfig loadTransportConfig(final ConfigEntity config) {
		AbstractConfig data = null;
		try {
			// Parse, I/O and class-loading errors are swallowed, so the caller gets null; other
			// runtime exceptions still propagate.
			data = config.getConfig();
		} catch (IllegalArgumentException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		}
		return data;
	}

	public final void editConfig(ConfigEntity config) {
		final Intent intent = TransportType.valueOf(transportType).createConfigIntent(this);
		// Same editor as onAddClick, plus the id of the config being edited.
		intent.putExtra("com.belsanor.backup.TASK_ID", config.id);
		startActivityForResult(intent, 0);
	}

	// Deletes the selected config, if any, after the confirmation dialog.
	static void deleteSelectedConfig(TransportConfigsActivity activity) {
		if (activity.selectedConfig != null) {
			// The delete is addressed by the config's own content URI.
			activity.queryHelper.deleteByUri(activity.selectedConfig.getUri());
		}
	}
}
