package com.belsanor.backup.entity;

import android.net.Uri;

import com.belsanor.backup.db.ColumnType;
import com.belsanor.backup.db.ProviderQuery;

import java.util.HashMap;

/**
 * Maps media columns to their types for backup of entries flagged as ringtones.
 */
final class RingtoneQuery extends BaseContentEntity {
   private static HashMap columnTypes = null;

   static {
      RingtoneQuery.columnTypes = new HashMap();
      // Keys of this map are also the projection, so adding a column here both queries it and
      // types it.
      RingtoneQuery.columnTypes.put("_id", ColumnType.LONG);
      RingtoneQuery.columnTypes.put("_data", ColumnType.EXTFILE);
      RingtoneQuery.columnTypes.put("_size", ColumnType.INT);
      RingtoneQuery.columnTypes.put("mime_type", ColumnType.STRING);
      RingtoneQuery.columnTypes.put("date_added", ColumnType.LONG);
      RingtoneQuery.columnTypes.put("date_modified", ColumnType.LONG);
      RingtoneQuery.columnTypes.put("title", ColumnType.STRING);
      // Duration is read and stored as a string, not a number.
      RingtoneQuery.columnTypes.put("duration", ColumnType.STRING);
      RingtoneQuery.columnTypes.put("artist", ColumnType.STRING);
      RingtoneQuery.columnTypes.put("composer", ColumnType.STRING);
      RingtoneQuery.columnTypes.put("album", ColumnType.STRING);
      RingtoneQuery.columnTypes.put("track", ColumnType.INT);
      RingtoneQuery.columnTypes.put("year", ColumnType.INT);
      RingtoneQuery.columnTypes.put("is_ringtone", ColumnType.INT);
      RingtoneQuery.columnTypes.put("is_music", ColumnType.INT);
      RingtoneQuery.columnTypes.put("is_alarm", ColumnType.INT);
      RingtoneQuery.columnTypes.put("is_notification", ColumnType.INT);
      RingtoneQuery.columnTypes.put("is_podcast", ColumnType.INT);
      RingtoneQuery.columnTypes.put("bookmark", ColumnType.INT);
   }

   RingtoneQuery()
   {
      this((byte) 0);
   }

   private RingtoneQuery(byte unused)
   {
      return;
   }

   @Override
   public final ProviderQuery getQuery(Uri contentUri)
   {
      // Only rows with is_ringtone set to 1 are selected.
      return new ProviderQuery(contentUri, this.getColumnNames(), "is_ringtone=1");
   }

   @Override
   public final ColumnType getColumnType(String column)
   {
      ColumnType type;
      // Columns not listed here are reported as UNKNOWN rather than null.
      if (RingtoneQuery.columnTypes.containsKey(column)) {
         type = ((ColumnType) RingtoneQuery.columnTypes.get(column));
      } else {
         type = ColumnType.UNKNOWN;
      }

      return type;
   }

   @Override
   public final String[] getColumnNames()
   {
      // HashMap key order is unspecified, so column positions can differ between runs. Readers
      // must look columns up by name, not index.
      return ((String[])RingtoneQuery.columnTypes.keySet().toArray(new String[RingtoneQuery.columnTypes.size()]));
   }
}
