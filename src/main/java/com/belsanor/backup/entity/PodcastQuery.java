/*
 * Describes the MediaStore columns backed up for podcast entries and the type of each. One static
 * map from column name to ColumnType drives both the projection passed to ProviderQuery and every
 * per-column type lookup. getQuery limits rows to those flagged is_podcast=1, and the ringtone
 * query uses the same column set.
 */
package com.belsanor.backup.entity;

import android.net.Uri;

import com.belsanor.backup.db.ColumnType;
import com.belsanor.backup.db.ProviderQuery;

import java.util.HashMap;

final class PodcastQuery extends BaseContentEntity {
   private static HashMap columnTypes = null;

   static {
      // The map is filled once when the class loads and only read afterwards. Being a HashMap, it
      // gives no fixed column order.
      PodcastQuery.columnTypes = new HashMap();
      PodcastQuery.columnTypes.put("_id", ColumnType.LONG);
      PodcastQuery.columnTypes.put("_data", ColumnType.EXTFILE);
      PodcastQuery.columnTypes.put("_size", ColumnType.INT);
      PodcastQuery.columnTypes.put("mime_type", ColumnType.STRING);
      PodcastQuery.columnTypes.put("date_added", ColumnType.LONG);
      PodcastQuery.columnTypes.put("date_modified", ColumnType.LONG);
      PodcastQuery.columnTypes.put("title", ColumnType.STRING);
      PodcastQuery.columnTypes.put("duration", ColumnType.STRING);
      PodcastQuery.columnTypes.put("artist", ColumnType.STRING);
      PodcastQuery.columnTypes.put("composer", ColumnType.STRING);
      PodcastQuery.columnTypes.put("album", ColumnType.STRING);
      PodcastQuery.columnTypes.put("track", ColumnType.INT);
      PodcastQuery.columnTypes.put("year", ColumnType.INT);
      PodcastQuery.columnTypes.put("is_ringtone", ColumnType.INT);
      PodcastQuery.columnTypes.put("is_music", ColumnType.INT);
      PodcastQuery.columnTypes.put("is_alarm", ColumnType.INT);
      PodcastQuery.columnTypes.put("is_notification", ColumnType.INT);
      PodcastQuery.columnTypes.put("is_podcast", ColumnType.INT);
      PodcastQuery.columnTypes.put("bookmark", ColumnType.INT);
   }

   PodcastQuery()
   {
      this((byte) 0);
   }

   private PodcastQuery(byte unused)
   {
      return;
   }

   @Override
   public final ProviderQuery getQuery(Uri contentUri)
   {
      return new ProviderQuery(contentUri, this.getColumnNames(), "is_podcast=1");
   }

   @Override
   public final ColumnType getColumnType(String column)
   {
      ColumnType type;
      // Columns absent from the map return UNKNOWN rather than null, so callers need no null
      // check.
      if (PodcastQuery.columnTypes.containsKey(column)) {
         type = ((ColumnType) PodcastQuery.columnTypes.get(column));
      } else {
         type = ColumnType.UNKNOWN;
      }

      return type;
   }

   @Override
   public final String[] getColumnNames()
   {
      // The array is sized to the map, so toArray fills it in place. Its order is the HashMap's
      // iteration order, so callers should find columns by name, not by position.
      return ((String[])PodcastQuery.columnTypes.keySet().toArray(new String[PodcastQuery.columnTypes.size()]));
   }
}
