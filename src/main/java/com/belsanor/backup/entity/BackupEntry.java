/*
 * Records a single backup run: its date, size, name, location, type, and the lists of entity types
 * that were included and that failed. It can be created empty, from backup metadata, or from a
 * JSON string. toJson writes the same keys that the JSON constructor reads.
 */
package com.belsanor.backup.entity;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.belsanor.backup.util.UiUtils;

public final class BackupEntry {
    private Date date;
    private final BackupTypeList failureItems;
    public String location;
    public long size;
    public String name;
    public String type;
    private final BackupTypeList items;

    public BackupEntry() {
        // A new entry is stamped with the current time.
        this.date = new Date();
        this.items = new BackupTypeList();
        this.failureItems = new BackupTypeList();
    }

    /**
     * Copies date, length, name and type from the metadata and builds the item list from it;
     * location stays unset and the failure list starts empty.
     */
    public BackupEntry(BackupMeta meta) {
        this.date = meta.getDate();
        this.size = meta.getLength();
        this.name = meta.getName();
        this.type = meta.getType();
        this.items = new BackupTypeList(meta);
        this.failureItems = new BackupTypeList();
    }

    private BackupEntry(JSONObject json) throws JSONException {
        this.date = new Date(json.getLong("date"));
        this.size = json.getLong("size");
        this.name = json.getString("name");
        this.location = json.getString("location");
        this.type = json.getString("type");
        this.items = new BackupTypeList(json.getJSONArray("items"));
        // failure_items is optional on input, so JSON without it still parses and gets an empty
        // failure list.
        if (json.has("failure_items")) {
            this.failureItems = new BackupTypeList(json.getJSONArray("failure_items"));
        } else {
            this.failureItems = new BackupTypeList();
        }
    }

    public BackupEntry(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public final BackupTypeList getItems() {
        return this.items;
    }

    public final BackupTypeList getFailureItems() {
        return this.failureItems;
    }

    public final String describe(Context context) {
        // Joins the type with the title from UiUtils for the location, for example "type: title".
        return this.type + ": " + UiUtils.getTitleOrUntitled(context, this.location);
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The date is stored as milliseconds since the epoch, which the JSON constructor turns
        // back into a Date.
        json.put("date", this.date.getTime());
        json.put("size", this.size);
        json.put("name", this.name);
        json.put("location", this.location);
        json.put("type", this.type);
        json.put("items", this.items.toJson());
        // The failure list is always written, even when empty.
        json.put("failure_items", this.failureItems.toJson());
        return json;
    }
}
