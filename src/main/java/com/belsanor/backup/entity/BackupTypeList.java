/*
 * Keeps an ordered list of entries, each with a name and a type string, describing which entity
 * types a backup holds. It is built empty, from a BackupMeta's ordered handlers, or from a JSON
 * array, and toJson writes it back as objects with name and type keys. setTypes and removeTypes
 * reshape the list from EntityType values, matching type strings without regard to case, while
 * getNames and describe render it.
 */
package com.belsanor.backup.entity;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackupTypeList {
	/**
	 * Holds EntityInfo objects in insertion order; every method casts elements to that type.
	 */
	private ArrayList entries = new ArrayList();

	/**
	 * Build empty descriptor
	 */
	BackupTypeList() {
	}

	/**
	 * Build descriptor from specified backup meta
	 *
	 * @param meta
	 */
	public BackupTypeList(BackupMeta meta) {
		// Entries follow the order getOrderedEntities returns, one per handler.
		Iterator entityIterator = meta.getOrderedEntities().iterator();
		BackupHandler type = null;
		EntityInfo entityInfo = null;
		while (entityIterator.hasNext()) {
			type = (BackupHandler) entityIterator.next();
			entityInfo = new EntityInfo(type);
			entries.add(entityInfo);
		}
	}

	/**
	 * Build descriptor from specified JSON array
	 *
	 * @param jsonArray
	 * @throws org.json.JSONException
	 */
	public BackupTypeList(JSONArray jsonArray) throws JSONException {
		for (int i = 0; i < jsonArray.length(); i++) {
			entries.add(new EntityInfo(jsonArray.getJSONObject(i)));
		}
	}

	public final void setTypes(Context context, ArrayList types) {
		// The list is cleared first, so the inner check only skips duplicates within the given
		// types: A, B, A yields entries for A and B.
		entries.clear();
		EntityType current = null;
		boolean found = false;
		for (Iterator it = types.iterator(); it.hasNext(); ) {
			current = (EntityType) it.next();
			found = false;
			for (Iterator it1 = entries.iterator(); it1.hasNext(); ) {
				EntityInfo entity = (EntityInfo) it1.next();
				if (entity.type.equalsIgnoreCase(current.name())) {
					found = true;
					break;
				}
			}
			if (!found) {
				entries.add(new EntityInfo(context, current));
			}
		}
	}

	/**
	 * Keeps only entries whose type matches one of the given types and drops every other entry:
	 * with entries A, B, C and types B, the list becomes B.
	 */
	public final void removeTypes(ArrayList types) {
		EntityInfo current = null;
		ArrayList removeList = new ArrayList();
		boolean found = false;
		for (Iterator it = entries.iterator(); it.hasNext(); ) {
			current = (EntityInfo) it.next();
			found = false;
			for (Iterator it1 = types.iterator(); it1.hasNext(); ) {
				EntityType type = (EntityType) it1.next();
				if (current.type.equalsIgnoreCase(type.name())) {
					found = true;
					break;
				}
			}
			if (!found) {
				removeList.add(current);
			}
		}
		// Removal happens in a second pass because removing from entries while its iterator is
		// open would throw ConcurrentModificationException.
		for (Iterator it = removeList.iterator(); it.hasNext(); ) {
			current = (EntityInfo) it.next();
			entries.remove(current);
		}
	}

	public final String[] getNames() {
		ArrayList names = new ArrayList();
		EntityInfo current = null;
		for (Iterator it = entries.iterator(); it.hasNext(); ) {
			current = (EntityInfo) it.next();
			names.add(current.name);
		}
		String[] nameList = new String[names.size()];
		nameList = (String[]) names.toArray(nameList);
		return nameList;
	}

	public final String describe(Context context) {
		StringBuilder sb = new StringBuilder();
		EntityInfo entry = null;
		EntityType type = null;
		for (int i = 0, size = entries.size(); i < size; i++) {
			// A separator goes only between described entries: A, AUDIO_ALARM, B describes as "A, B".
			entry = (EntityInfo) entries.get(i);
			try {
				// valueOf matches the constant name exactly, so a type string that is unknown or
				// in another case goes to the catch block.
				type = EntityType.valueOf(entry.type);
				if (type.equals(EntityType.AUDIO_ALARM)) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(type.getDisplayName(context));
			} catch (IllegalArgumentException e) {
				Log.e("com.example.backup", e.getMessage(), e);
				ErrorReporter INSTANCE = ErrorReporter.getInstance();
				INSTANCE.handleException(e);
				continue;
			}
		}
		return sb.toString();
	}

	public final JSONArray toJson() throws JSONException {
		EntityInfo current = null;
		JSONArray jsonArray = new JSONArray();
		for (Iterator it = entries.iterator(); it.hasNext(); ) {
			current = (EntityInfo) it.next();
			JSONObject object = new JSONObject();
			object.put("name", current.name);
			object.put("type", current.type);
			jsonArray.put(object);
		}
		return jsonArray;
	}

}
