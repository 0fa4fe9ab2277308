/*
 * Runs in the background through ProgressDialogTask. runInBackground calls testConnection with the
 * first config, and dismissOnResult closes the dialog and informs the listener. testConnection
 * takes a Transport through an availability check, a directory change, then create, enter, parent
 * and delete. It maps the outcome to a ConnectionResult: the config on success, an empty result
 * for an authorization failure, the exception message otherwise, and null when cancelled. Once
 * created, the transport is closed in finally on every path.
 */
package com.belsanor.backup.transport;

import android.content.Context;
import android.util.Log;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.util.ProgressDialogParams;
import com.belsanor.backup.util.ProgressDialogTask;

import java.io.IOException;
import java.util.UUID;

import jcifs.smb.SmbAuthException;

/**
 * Tests a config with a write round trip: create a folder, enter it, leave it, delete it. Success
 * therefore proves write and delete access, not only login.
 */
public class ConnectionTestTask extends ProgressDialogTask{

	private final static String TAG = ConnectionTestTask.class.getSimpleName();

	private final ConnectionListener listener;

	/**
	 * Class constructor
	 *
	 * @param listener ConnectionListener
	 * @param params ProgressDialogParams
	 */
	public ConnectionTestTask(Context parent, ConnectionListener listener, ProgressDialogParams params) {
		super(parent, params);
		this.listener = listener;
	}

	@Override
	protected final Object runInBackground(Object context,
			Object... params) {
		// Only the first config is tested.
		return testConnection((Context) context, (AbstractConfig) params[0]);
	}

	@Override
	protected final void dismissOnResult(Context context, Object resultObject) {
		ConnectionResult result = (ConnectionResult) resultObject;
		super.dismissOnResult(context, result);
		if (listener != null) {
			// Status 1 is success. Any other status goes to onFailure with the result's message.
			if (result.status == 1) {
				listener.onSuccess(result.profile);
			} else {
				listener.onFailure(result.status, result.message);
			}
		}
	}

	/**
	 * Tries to connect.
	 * 
	 * @param context
	 *            Application context
	 * @param configs
	 *            Connection settings
	 * @return Connection status
	 */
	private final ConnectionResult testConnection(Context context,
			AbstractConfig... configs) {
		AbstractConfig config = configs[0];
		// createTransport runs outside the try, so an exception from it reaches the caller instead
		// of becoming a ConnectionResult.
		Transport transport = TransportFactory.createTransport(config);
		// A random UUID name keeps the probe folder from clashing with an existing folder.
		String folderName = UUID.randomUUID().toString();
		try {
			transport.checkAvailable();
			// The probe folder is created inside the config's directory, so that directory must
			// exist and be writable.
			transport.changeDirectory(config.getDirectory());
			transport.makeDirectory(folderName);
			transport.changeDirectory(folderName);
			// Going back to the parent puts the transport in the directory that holds the probe
			// folder, where deleteDirectory finds it by name.
			transport.goToParent();
			transport.deleteDirectory(folderName);
			// Cancellation is checked only after every step has run, so the probe folder is
			// already deleted when null is returned.
			if (isCancelled()) {
				Log.i(TransportFactory.TAG, TAG + ": cancelled");
				return null;
			}
		} catch (SmbAuthException e) {
			Log.e(TransportFactory.TAG, e.getMessage(), e);
			// Both authorization paths return the same no-argument ConnectionResult, so the
			// listener cannot tell an SmbAuthException from a matching message.
			return new ConnectionResult();
		} catch (Exception e) {
			Log.e(TransportFactory.TAG, e.getMessage(), e);
			// A message equal to the localized access string is handled like SmbAuthException, as
			// an authorization failure rather than a generic error.
			if (e.getMessage() != null && e.getMessage().equalsIgnoreCase(context.getString(R.string.smbtransport_access))) {
				return new ConnectionResult();
			}
			return new ConnectionResult(e.getMessage());
		} finally {
			try {
				if (transport != null) {
					transport.close();
				}
			} catch (IOException e) {
				// The result above stands
			}
		}
		// Reached only when every step succeeded and the task was not cancelled.
		return new ConnectionResult(config);
	}

}
