/*
 * Backs up the home-screen wallpaper as a PNG and restores it through WallpaperManager.
 * getWallpaperBitmap is the one gate: accepts, estimateSize and backup all call it. A live,
 * default or non-bitmap wallpaper therefore makes the entity decline, estimate zero and write
 * nothing. Backup writes one stream named "homescreen", and restore reads that name back. The
 * entity has no child items.
 */
package com.belsanor.backup.entity;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class WallpaperEntity extends BackupHandler {
   private final String wallpaperDisplayName;
   private String wallpaperName;

   public WallpaperEntity(EntityType type, Context context)
   {
      super(type, context);
      this.wallpaperName = null;
      // Both names come from the entity type passed in; the null default for wallpaperName is
      // overwritten at once.
      this.wallpaperName = type.getName(context);
      this.wallpaperDisplayName = type.getDisplayName(context);
      return;
   }

   // Returns null for live, default or non-bitmap wallpapers.
   private Bitmap getWallpaperBitmap()
   {
      WallpaperManager manager = WallpaperManager.getInstance(this.context);
      // A non-null WallpaperInfo means a live wallpaper service is active, which has no bitmap to
      // save.
      if (manager.getWallpaperInfo() != null) {
         Log.d("com.belsanor.backup", "current wallpaper is a live wallpaper.");
      } else {
         // peekDrawable returns null instead of a default image when no wallpaper can be
         // retrieved, which separates the default case here.
         Drawable drawable = manager.peekDrawable();
         if (drawable == null) {
            Log.d("com.belsanor.backup", "current wallpaper is a default wallpaper.");
         } else {
            Bitmap bitmap;
            if ((drawable instanceof BitmapDrawable)) {
               bitmap = (((BitmapDrawable) drawable)).getBitmap();
            } else {
               bitmap = null;
            }

            if (bitmap != null) {
               return bitmap;
            }

            Log.d("com.belsanor.backup", "current wallpaper is not bitmap.");
         }
      }

      return null;
   }

   @Override
   public final void backup(Transport transport, boolean compress, String password, ProgressListener listener, int index)
         throws IOException
   {
      Bitmap bitmap = this.getWallpaperBitmap();
      if (bitmap != null) {
         OutputStream stream = null;
         try {
            // false is passed here and in restore's openInput call, so both sides open the
            // "homescreen" stream the same way whatever the compress argument is.
            stream = StreamUtils.openOutput(transport, false, password, "homescreen");
            // PNG is lossless and ignores the quality value, so every pixel is kept.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
         } finally {
            // Closing in finally releases the transport stream even when compress throws.
            if (stream != null) {
               stream.close();
            }
         }
      }

      return;
   }

   @Override
   public final boolean accepts(TransportType transportType)
   {
      boolean accepted;
      if (this.getWallpaperBitmap() == null) {
         accepted = false;
      } else {
         accepted = true;
      }

      return accepted;
   }

   @Override
   public final long estimateSize(Transport transport, boolean compress, String password)
   {
      long size = 0;
      Bitmap bitmap = this.getWallpaperBitmap();
      if (bitmap != null) {
         // This is the uncompressed in-memory size. For a 1080×1920 ARGB_8888 bitmap it is 4320
         // row bytes × 1920 rows = 8,294,400 bytes, while the PNG actually written is usually
         // smaller.
         size = (((long) (bitmap.getRowBytes() * bitmap.getHeight())));
      }

      return size;
   }

   @Override
   public final String getName()
   {
      return this.wallpaperName;
   }

   @Override
   public final String getTypeName()
   {
      return this.wallpaperDisplayName;
   }

   @Override
   public final ArrayList listItems(Transport transport, boolean compress, String password)
   {
      // Null, not an empty list, is returned here, so callers must check before iterating.
      return null;
   }

   @Override
   public final void removeItem(long value)
   {
      return;
   }

   @Override
   public final void restore(Transport transport, boolean compress, String password, ProgressListener listener, BackupMeta meta, String option)
         throws IOException
   {
      WallpaperManager manager = WallpaperManager.getInstance(this.context);
      InputStream stream = null;
      try {
         // The entry name must match the one used in backup().
         stream = StreamUtils.openInput(transport, false, password, "homescreen");
         // setStream decodes the saved PNG and sets it as the current system wallpaper.
         manager.setStream(stream);
      } finally {
         if (stream != null) {
            stream.close();
         }
      }

      return;
   }
}
