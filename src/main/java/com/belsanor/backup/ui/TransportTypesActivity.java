/*
 * Lists the available transport types for one operation and routes the user to the next screen for
 * it. onCreate reads the operation extra and finishes if it is absent. onResume queries the type
 * table again each time the screen comes back, and handleCursor swaps the new cursor in. A click
 * on an enabled type first asks the backup engine whether the operation is allowed for it, and
 * shows the premium dialog if not. "backup" starts the type's backup screen directly. Any other
 * operation starts a restore screen for a result, then opens the bucket browser with the config it
 * returns.
 */
package com.belsanor.backup.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.model.TransportSummary;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.provider.TransportTypeTable;
import com.belsanor.backup.util.ContentQueryHandler;
import com.belsanor.backup.util.CursorHandler;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

public class TransportTypesActivity extends ListActivity implements CursorHandler {

// ------------------------------ FIELDS ------------------------------

	private String operation;

	private ContentQueryHandler queryHelper;

	private TransportTypesAdapter adapter;

// --------------------------- CONSTRUCTORS ---------------------------

	public static Intent createIntent(final Context context, final String operation) {
		final Intent intent = new Intent(context, TransportTypesActivity.class);
		// onListItemClick compares this against "backup"; any other value takes the restore path.
		intent.putExtra("com.belsanor.backup.Operation", operation);
		return intent;
	}

// ------------------------ CANONICAL METHODS ------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		if (intent == null) {
			finish();
		} else {
			operation = intent.getStringExtra("com.belsanor.backup.Operation");

			// Calling finish in onCreate skips onStart and onResume, so onResume never runs with a
			// null queryHelper.
			if (operation == null) {
				finish();
			} else {
				setContentView(R.layout.activity_choise_location);
				Tracker.getInstance(this).trackPageView("/TransportTypesActivity");

				adapter = new TransportTypesAdapter(this, this);
				setListAdapter(adapter);

				getListView().setOnCreateContextMenuListener(this);

				queryHelper = new ContentQueryHandler(getContentResolver(), this);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Querying again on each resume refreshes the enabled flags and counts after the user
		// returns from another screen.
		queryHelper.queryWithArgs(TransportTypeTable.contentUri, TransportTypeTable.columns, null, null, null);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

// --------------------- Interface CursorHandler ---------------------

	@Override
	public final void handleCursor(Cursor cursor) {
		// changeCursor closes the previous cursor, so the activity must stop managing it.
		stopManagingCursor(adapter.getCursor());
		// The new cursor is managed before the adapter takes it, so the lifecycle closes it with
		// the activity.
		startManagingCursor(cursor);
		adapter.changeCursor(cursor);
	}

// -------------------------- OTHER METHODS --------------------------

	@Override
	protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		final TransportSummary summary = adapter.getItem(position);

		// A click on a disabled type is ignored.
		if (summary.enabled) {
			final BackupApplication app = (BackupApplication) getApplicationContext();
			if (!app.getBackupEngine().isAllowed(operation, summary)) {
				app.getBackupEngine().showPremiumDialog(this);
			} else {
				final TransportType transportType = summary.getType();
				final Intent intent;
				if ("backup".equals(operation)) {
					intent = transportType.createBackupIntent(this, summary.countBackupTasks);
					startActivity(intent);
				} else {
					intent = transportType.createRestoreIntent(this, summary.countConfigs);
					// 1: select a transport config
					startActivityForResult(intent, 1);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

		// Only RESULT_OK with request code 1 acts; a cancelled or unknown result does nothing.
		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
					case 1: {
						final AbstractConfig config = intent == null ? null : intent.getParcelableExtra("com.belsanor.backup.CONFIG");
						// A result without data or without a CONFIG extra is ignored.
						if (config != null) {
							// Opens the bucket browser for the config the restore screen returned.
							startActivity(BucketListActivity.createIntent(this, config));
						}
						break;
					}
				}
				break;
		}
	}


	public void onHomeClick(View v) {
		UiUtils.startMainActivity(this);
	}
}
