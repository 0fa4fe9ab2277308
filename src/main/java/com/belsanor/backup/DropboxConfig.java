/*
 * Builds the API connection settings as a JSON string with the consumer key, secret, API and
 * content hosts, and port. restoredFolderName is a shared, mutable folder name.
 */
package com.belsanor.backup;

import org.json.JSONException;
import org.json.JSONObject;

public final class DropboxConfig {
	
	public static String restoredFolderName = "restored_apks";
	
	public static String buildDropboxConfig() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("consumer_key", "DROPBOX_CONSUMER_KEY");
		json.put("consumer_secret", "DROPBOX_CONSUMER_SECRET");
		json.put("server", "api.dropbox.com");
		json.put("content_server", "api-content.dropbox.com");
		json.put("port", 80);
		
		return json.toString();
	}
	
}
