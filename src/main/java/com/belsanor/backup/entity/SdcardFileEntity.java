/*
 * Copies a directory tree on external storage to a transport and restores it back. The File
 * constructor serves backup: it walks the local tree, keeps visible files and folders that contain
 * a file somewhere below, and mirrors each folder on the transport by creating it, entering it and
 * stepping back out. The FileEntry constructor serves restore: it walks the transport's listing
 * from a root entry and recreates each entry under external storage, checking that the target path
 * stays inside it. The size is computed recursively and cached, and a progress listener reports
 * each copied chunk and can cancel the run.
 */
package com.belsanor.backup.entity;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.FileEntry;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.util.StreamUtils;
import com.belsanor.backup.util.VisibleFileFilter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class SdcardFileEntity extends BackupHandler {

    private static final String TAG = SdcardFileEntity.class.getSimpleName();

    /**
     * Set only by the File constructor; getName, listItems, estimateSize and backup read it.
     */
    private File file = null;

    /**
     * sourceItem is the restore root and targetItem the entry being restored; both are set only by
     * the FileEntry constructor, and restore relies on targetItem's path starting with
     * sourceItem's.
     */
    private FileEntry sourceItem = null;

    private FileEntry targetItem = null;

    private ArrayList subitems = null;

    private final VisibleFileFilter fileFilter = new VisibleFileFilter();

    private long lastDuration = 0;

    /**
     * -1 means not yet computed.
     */
    private long size = -1;

    private final String rootPath;

    public SdcardFileEntity(Context context, FileEntry s, FileEntry t) {
        super(EntityType.SDCARD, context);
        this.sourceItem = s;
        this.targetItem = t;
        Log.d("com.belsanor.backup", TAG + ".init(" + s + ", " + t + ")");

        rootPath = EntityType.SDCARD.getDisplayName(context);
    }

    public SdcardFileEntity(Context context, File f) {
        super(EntityType.SDCARD, context);
        this.file = f;
        Log.d("com.belsanor.backup", TAG + ".init(" + f + ")");

        rootPath = EntityType.SDCARD.getDisplayName(context);
    }

    @Override
    public final String getName() {
        return file.getName();
    }

    @Override
    public final String getTypeName() {
        return rootPath;
    }

    @Override
    public final boolean accepts(TransportType transportId) {
        // Accepts every transport type except SDCARD.
        return transportId != TransportType.SDCARD;
    }

    @Override
    public final ArrayList listItems(Transport transport, boolean compress, String password) {
        // Children are listed once and cached; a null listing, from a non-directory or an
        // unreadable one, gives an empty list.
        if (subitems == null) {
            File[] files = file.listFiles(fileFilter);
            subitems = new ArrayList();
            if (files != null) {
                Log.v("com.belsanor.backup", "File[] " + files.length);
                for (File f : files) {
                    Log.v("com.belsanor.backup", TAG + ".getSubitems() " + f);
                    // A child folder is kept only if some visible file exists somewhere beneath
                    // it, so a folder holding only empty folders is skipped.
                    if (f.isFile() || containsFiles(f.listFiles(fileFilter))) {
                        BackupHandler it = new SdcardFileEntity(context, f);
                        subitems.add(it);
                    }
                }
            }
        }
        return subitems;
    }

    @Override
    public final long estimateSize(Transport transport, boolean compress, String password) {
        if (size == -1) {
            // A directory's size is the recursive sum of its listed children and a file's is its
            // length; the result stays cached until removeItem replaces it.
            if (file.isDirectory()) {
                size = 0;
                for (BackupHandler it : (ArrayList<BackupHandler>) listItems(transport, compress, password)) {
                    size += it.estimateSize(transport, compress, password);
                }
            } else {
                size = file.length();
            }
        }
        return size;
    }

    @Override
    public final void backup(Transport transport, boolean compress, String password,
            ProgressListener progress, int position) throws IOException {
        Log.v("com.belsanor.backup", ".backup() " + file);
        final long startTime = System.currentTimeMillis();
        // progress must not be null here; if the run is already cancelled nothing happens and
        // lastDuration keeps its old value.
        if (!progress.isCancelled()) {
            if (file.isDirectory()) {
                // Create and enter a transport folder named after the directory, back up the
                // children inside it, then step back out, so the transport's current folder
                // follows the recursion.
                transport.makeDirectory(file.getName());
                transport.changeDirectory(file.getName());
                for (BackupHandler it : (ArrayList<BackupHandler>) listItems(transport, compress, password)) {
                    it.backup(transport, compress, password, progress, position);
                }
                transport.goToParent();
            } else {
                copyToBackup(transport, compress, password, file, progress);
            }
            lastDuration = System.currentTimeMillis() - startTime;
        }
    }

    @Override
    public final void restore(Transport transport, boolean compress, String password,
            ProgressListener progress, BackupMeta meta, String contactsAccountName) throws IOException {
        final long startTime = System.currentTimeMillis();
        if (this.targetItem.isDirectory()) {
            // Path relative to the restore root, e.g. source "/backup" and target "/backup/Music"
            // give "/Music", which is then resolved under external storage.
            String path = this.targetItem.getPath().substring(sourceItem.getPath().length());
            File dest = resolveDestination(path);
            // A missing folder is created; if that fails the restore stops with an IOException.
            if (dest.exists() == false && dest.mkdir() == false) {
                throw new IOException(
                        BackupApplication.getLocalizedString(R.string.sdcardfileentity_unable_to_create) + dest);
            }

            boolean cd = false;
            try {
                cd = transport.changeDirectory(this.targetItem.getName());
                // Each non-hidden entry in the transport folder is restored by a new entity that
                // keeps the same root; the loop stops at the first entry reached after
                // cancellation.
                for (Iterator it = transport.listFiles().iterator(); it.hasNext();) {
                    FileEntry f = (FileEntry) it.next();
                    if (f.isHidden() == false) {
                        if (!progress.isCancelled()) {
                            new SdcardFileEntity(context, this.sourceItem, f).restore(transport, compress, password,
                                    progress, meta, contactsAccountName);
                        } else {
                            break;
                        }
                    }
                }
            } catch (Throwable err) {
                // Step back out only if changeDirectory succeeded, then rethrow.
                if (cd) {
                    transport.goToParent();
                }
                throw err;
            }
            transport.goToParent();
        } else {
            restoreFile(transport, compress, password, progress);
        }
        lastDuration = System.currentTimeMillis() - startTime;
    }

    @Override
    public final void removeItem(long size) {
        this.size = size;
    }

    /**
     * Errors are logged and thrown. The output is always closed, with a true flag only when the
     * whole file was copied.
     */
    private static void copyToBackup(Transport transport, boolean compress, String password, File f,
            ProgressListener progress) throws IOException {
        boolean success = false;
        OutputStream out = null;
        try {
            FileInputStream fis = new FileInputStream(f);
            byte[] buffer = new byte[4 * 1024 /* 4K */];
            int count;
            // The input is opened first, so if the file can't be read, out is still null when the
            // finally block runs.
            out = StreamUtils.openOutput(transport, compress, password, f.getName());
            // read returns -1 at end of file, ending the loop; after each chunk the count is
            // reported, and a cancellation stops the copy with only part of the file written.
            while ((count = fis.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                if (progress != null) {
                    progress.onProgress(count);
                    if (progress.isCancelled()) {
                        break;
                    }
                }
            }
            fis.close();
            success = true;
        } catch (Exception err) {
            Log.e("com.belsanor.backup", err.getMessage(), err);
            throw err;
        } finally {
            StreamUtils.closeOutputStream(out, !progress.isCancelled() && success, transport);
        }
    }

    /**
     * If openInput returns null, nothing is written. I/O errors are logged and thrown.
     */
    private void restoreFile(Transport transport, boolean compress, String password, ProgressListener progress)
            throws IOException {
        // Same relative path as in restore, taken by cutting the root's path off the target's.
        String path = this.targetItem.getPath().substring(sourceItem.getPath().length());

        InputStream is = null;
        OutputStream os = null;
        OutputStream fos = null;
        try {
            // The destination is checked against external storage before the backup input is
            // opened.
            File dest = resolveDestination(path);
            is = StreamUtils.openInput(transport, compress, password, this.targetItem.getName());
            if (is != null) {
                fos = new FileOutputStream(dest.getPath());
                os = new BufferedOutputStream(fos);

                byte[] buffer = new byte[4 * 1024];
                int count;
                while ((count = is.read(buffer)) > 0) {
                    os.write(buffer, 0, count);
                    if (progress != null) {
                        progress.onProgress(count);
                        if (progress.isCancelled()) {
                            break;
                        }
                    }
                }
            }
        } catch (IOException err) {
            Log.e("com.belsanor.backup", "restore", err);
            throw err;
        } finally {
            // Both output streams are passed with a false flag, the buffered one before the file
            // stream it wraps, and the input is closed last.
            StreamUtils.closeOutputStream(os, false, transport);
            StreamUtils.closeOutputStream(fos, false, transport);
            StreamUtils.closeStream(is, transport);
        }
    }

    private static File resolveDestination(String path) throws IOException {
        File base = Environment.getExternalStorageDirectory();
        File dest = new File(base, path);
        // Canonical paths resolve ".." and symbolic links, so a path such as "/../x" is caught.
        String basePath = base.getCanonicalPath();
        String destPath = dest.getCanonicalPath();
        // The added separator keeps a sibling such as "/storage/emulated/0x" from matching base
        // "/storage/emulated/0"; the base itself is allowed, as for an empty relative path.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!destPath.equals(basePath) && !destPath.startsWith(prefix)) {
            throw new IOException("Path outside of external storage: " + path);
        }
        return dest;
    }

    private boolean containsFiles(File[] arr) {
        // Depth-first search that stops at the first regular file; a null array, such as from
        // listing a non-directory, gives false.
        boolean result = false;
        if (arr != null) {
            for (File f : arr) {
                if (f.isFile() || containsFiles(f.listFiles(fileFilter))) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
