/*
 * Chooses a transport for a profile based on its type and returns null when none can be built.
 */
package com.belsanor.backup.transport;

import android.util.Log;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.DropboxConfig;
import com.belsanor.backup.config.FtpConfig;
import com.belsanor.backup.config.SdcardConfig;
import com.belsanor.backup.config.SmbConfig;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public final class TransportFactory {
	/**
	 * Shared log tag that the transports also write under.
	 */
	public static final String TAG = "com.belsanor.backup";

	/**
	 * Returns instance of transport use according to passed config
	 * 
	 * @param config
	 *            credentials
	 * @return instance of Object extends Transport
	 */
	public final static Transport createTransport(AbstractConfig config) {

		Transport transport = null;
		// Each branch casts to the config class matching the type. A mismatched pair fails with
		// ClassCastException.
		switch (config.getType()) {
		case SDCARD:
			transport = new SdCardTransport((SdcardConfig) config);
			break;
		case FTP:
			transport = new FtpTransport((FtpConfig) config);
			break;
		case DROPBOX:
			// Dropbox setup errors are only logged, leaving null. An unhandled type also returns
			// null, so callers must check for it.
			try {
				transport = new DropboxTransport((DropboxConfig) config);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			break;
		case SMB:
			transport = new SmbTransport((SmbConfig) config);
			break;
		default:
			break;
		}
		return transport;
	}
}
