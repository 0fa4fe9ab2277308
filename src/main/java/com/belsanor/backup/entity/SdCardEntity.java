/*
 * Backs up and restores the files on external storage as one entity. Backup and size estimation
 * both use a child list that listItems builds once from the storage root and caches. Backup runs
 * each child's backup in turn. Restore instead walks the transport's file entries and makes a
 * fresh SdcardFileEntity for each visible one. checkStorageAvailable guards both directions, and
 * lastDuration keeps the wall time of the latest backup or restore.
 */
package com.belsanor.backup.entity;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.transport.FileEntry;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.util.BackupSettings;
import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.pro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class SdCardEntity extends BackupHandler {
   private ArrayList children;
   private String displayName;
   private long lastDuration;
   private String name;
   private long size;

   public SdCardEntity(Context context)
   {
      super(EntityType.SDCARD, context);
      this.name = null;
      this.children = null;
      // -1 means not yet estimated; estimateSize fills it lazily and removeItem overwrites it.
      this.size = -1;
      this.lastDuration = 0;
      return;
   }

   private static void checkStorageAvailable(boolean writable)
   {
      try {
         String state = Environment.getExternalStorageState();
         // Any state other than mounted or mounted read-only, such as removed or shared, counts as
         // unavailable.
         if (!"mounted".equals(state) && !"mounted_ro".equals(state)) {
            throw new Exception(BackupApplication.getLocalizedString(R.string.sdcardentity_sdcard_is_not_available));
         }

         if ((writable) && ("mounted_ro".equals(state))) {
            throw new Exception(BackupApplication.getLocalizedString(R.string.sdcardentity_sdcard_is_not_writable));
         }
      } catch (Throwable thrown) {
         // The failure is rethrown unchecked through sneakyThrow, so callers get the localized
         // message although the method declares no checked exception.
         throw SdCardEntity.<RuntimeException>sneakyThrow(thrown);
      }

      return;
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      // The cast to T is erased at runtime, so the original Throwable propagates as is. The
      // RuntimeException return type only lets callers write throw.
      throw (T) thrown;
   }

   @Override
   public final void backup(Transport transport, boolean compress, String password, ProgressListener listener, int index)
         throws IOException
   {
      // Backup only reads the card, so read-only media passes here.
      SdCardEntity.checkStorageAvailable(false);
      long startTime = System.currentTimeMillis();
      // Children come from the cached listItems result, so a backup after an estimate reuses the
      // same file list.
      Iterator iterator = this.listItems(transport, compress, password).iterator();
      while (iterator.hasNext()) {
         (((BackupHandler) iterator.next())).backup(transport, compress, password, listener, index);
      }

      this.lastDuration = (System.currentTimeMillis() - startTime);
      return;
   }

   @Override
   public final boolean accepts(TransportType transportType)
   {
      boolean accepted;
      // Refused when the destination transport is the SD card itself or the setting is off.
      // Otherwise it is refused when the brand or manufacturer contains the string tested below.
      if ((transportType == TransportType.SDCARD) || (!BackupSettings.isSdCardBackupEnabled())) {
         accepted = false;
      } else {
         String brand = Build.BRAND;
         String manufacturer = Build.MANUFACTURER;
         if ((!brand.contains("archos")) && (!manufacturer.contains("archos"))) {
            accepted = true;
         } else {
            accepted = false;
         }
      }

      return accepted;
   }

   @Override
   public final long estimateSize(Transport transport, boolean compress, String password)
   {
      // The children's estimates are summed once, for example 100 and 250 give 350. The total is
      // then returned unchanged until removeItem overwrites it.
      if (this.size == -1) {
         this.size = 0;
         Iterator iterator = this.listItems(transport, compress, password).iterator();
         while (iterator.hasNext()) {
            this.size = (this.size + (((BackupHandler) iterator.next()).estimateSize(transport, compress, password)));
         }
      }

      return this.size;
   }

   @Override
   public final String getName()
   {
      if (this.name == null) {
         this.name = this.context.getString(R.string.entity_sdcard);
      }

      return this.name;
   }

   @Override
   public final String getTypeName()
   {
      if (this.displayName == null) {
         this.displayName = this.context.getString(R.string.entity_display_sdcard);
      }

      return this.displayName;
   }

   @Override
   public final ArrayList listItems(Transport transport, boolean compress, String password)
   {
      if (this.children == null) {
         this.children = new ArrayList();
         try {
            // If storage is unavailable, the empty list is cached and returned, so later calls
            // stay empty even after the card is mounted.
            SdCardEntity.checkStorageAvailable(false);
         } catch(Exception e) {
            return this.children;
         }

         Iterator iterator = new SdcardFileEntity(this.context, Environment.getExternalStorageDirectory()).listItems(transport, compress, password).iterator();
         while (iterator.hasNext()) {
            this.children.add(((BackupHandler) iterator.next()));
         }
      }

      return this.children;
   }

   @Override
   public final void removeItem(long value)
   {
      // The argument replaces the cached size estimate; children is left as is.
      this.size = value;
      return;
   }

   @Override
   public final void restore(Transport transport, boolean compress, String password, ProgressListener listener, BackupMeta meta, String option)
         throws IOException
   {
      // Restore writes to the card, so read-only media is rejected here, unlike in backup.
      SdCardEntity.checkStorageAvailable(true);
      long startTime = System.currentTimeMillis();
      Iterator iterator = transport.listFiles().iterator();
      while (iterator.hasNext()) {
         FileEntry entry = ((FileEntry) iterator.next());
         // Hidden entries are skipped. Each visible one gets its own handler, built from the
         // transport's current entry and that file entry.
         if (!entry.isHidden()) {
            SdcardFileEntity handler = new SdcardFileEntity(this.context, transport.getCurrentEntry(), entry);
            handler.restore(transport, compress, password, listener, meta, option);
         }
      }

      this.lastDuration = (System.currentTimeMillis() - startTime);
      return;
   }
}
