/*
 * Holds the display name and the enum constant name of a backup entity type, built from an
 * EntityType, a handler or JSON; toString returns the name.
 */
package com.belsanor.backup.entity;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class EntityInfo {
    public final String name;
    public final String type;

    public EntityInfo(Context context, EntityType type) {
        this.name = type.getDisplayName(context);
        // Stores the constant's name string, not the display text.
        this.type = type.name();
    }

    public EntityInfo(BackupHandler entityHandler) {
        this.name = entityHandler.getName();
        this.type = entityHandler.getType().name();
    }

    public EntityInfo(JSONObject json) throws JSONException {
        this.name = json.getString("name");
        this.type = json.getString("type");
    }

    @Override
    public final String toString() {
        return this.name;
    }
}
