/*
 * Runs one backup task per start intent on the IntentService worker thread. onHandleIntent first
 * reschedules the next alarm and loads the task. It then estimates every enabled entity's size and
 * writes each entity through its BackupHandler into a new time-named directory on the task's
 * transport. After that it writes the metadata file and prunes older backup directories. Handlers
 * report back through the ProgressListener methods, which share the current entity, the task and
 * the throttling timestamps with the main loop. Progress and status are stored through the content
 * resolver while the notifier shows each stage.
 */
package com.belsanor.backup.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.util.Log;

import com.belsanor.backup.entity.BackupEntry;
import com.belsanor.backup.entity.BackupHandler;
import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.entity.ProgressListener;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.model.EntityType;
import com.belsanor.backup.provider.BackupTaskTable;
import com.belsanor.backup.transport.FileEntry;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.util.AlarmScheduler;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.pro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;

public class BackupService extends IntentService implements ProgressListener {

    private static final String logTag = BackupService.class.getSimpleName();

    /**
     * Date pattern for the run's directory name: four-digit year, month and day separated by dots,
     * then hour, minute and second separated by underscores.
     */
    private static final char[] datePattern = {
            'y', 'y', 'y', 'y', '.', 'M', 'M', '.', 'd', 'd', '-', 'k', '_', 'm', 'm', '_', 's', 's'
    };

    /**
     * Time of the last progress write; onProgress batches increments until 1.5 s have passed since
     * it.
     */
    private long lastProgressTime;
    /**
     * Progress received but not yet written, kept in the units the handlers report.
     */
    private double pendingProgress;
    /**
     * Time of the last real stop check in isCancelled, which limits cursor requeries to one per 3
     * s.
     */
    private long lastStopCheckTime;

    /**
     * Cursor over this task's row filtered on is_stopped=1, so it is non-empty only once a stop is
     * requested. It is opened in onHandleIntent and closed in that method's finally block.
     */
    private Cursor stopCursor;
    private ContentResolver contentResolver;
    private BackupTask task;
    /**
     * Entity currently being written, set in the second loop so the progress callbacks update the
     * right row.
     */
    private EntityType currentItem;
    private BackupNotifier notifier;

    /**
     * Constructs a new intent for running the {@code BackupService}.
     */
    public static Intent newRunIntent(Context context, long backupId) {
        // Explicit intent to this service with the RUN action; the task ID goes in the extra that
        // onHandleIntent reads.
        Intent intent = new Intent("android.intent.action.RUN", null, context, BackupService.class);
        intent.putExtra("com.belsanor.backup.TASK_ID", backupId);
        return intent;
    }

    public BackupService() {
        super(logTag);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both are created before any intent is handled because onHandleIntent and the progress
        // callbacks use them.
        notifier = new BackupNotifier(this);
        contentResolver = getContentResolver();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("com.belsanor.backup", logTag + ".onHandleIntent(" + intent.toString() + ")");

        // Reschedule backup, if necessary.
        BackupTaskTable.refreshStartTimes(contentResolver);
        BackupTask backupTask = BackupTaskTable.findNextScheduled(contentResolver);
        if (backupTask != null) {
            AlarmScheduler.scheduleBackup(this, backupTask);
        } else {
            AlarmScheduler.cancelBackup(this);
        }

        // The alarm has already been rescheduled above. Returning early below for a missing or
        // disabled task therefore still leaves the next run scheduled.
        long backupId = intent.getLongExtra("com.belsanor.backup.TASK_ID", 0);
        task = BackupTask.load(getContentResolver(), backupId);
        if (task == null || !task.enabled) {
            return;
        }
        // A counter of 0 is replaced by 2 and saved, so the pruning step after the backup keeps
        // two backup directories.
        if (task.backupCounter == 0) {
            task.backupCounter = 2;
            contentResolver.update(task.getUri(), task.toValues(), null, null);
        }

        // The same path is stored as progress_path, used to create the run's directory, and
        // reopened after each entity.
        String path = DateFormat.format(new String(datePattern), new Date()).toString();

        BackupMeta backupMeta = new BackupMeta(this);

        // Progress
        long startTime = System.currentTimeMillis();
        // Progress is reset and saved before any transport work, with status 200 for a started
        // run. Later statuses are 201 while entities are written, 300 on error and 400 on success.
        task.stopped = false;
        task.progressStatus = 200;
        task.progressLength = 0.0;
        task.progressDone = 0.0;
        task.progressPath = path;
        ContentValues progressValues = new ContentValues();
        progressValues.put("is_stopped", task.stopped ? 1 : 0);
        progressValues.put("progress_status", task.progressStatus);
        progressValues.put("progress_length", task.progressLength);
        progressValues.put("progress_done", task.progressDone);
        progressValues.put("progress_path", task.progressPath);
        contentResolver.update(task.getUri(), progressValues, null, null);
        notifier.showRunning(task);
        Transport transport = null;
        BackupEntry backupEntry;
        try {
            // The stop cursor is opened inside try so the finally block closes it on every path,
            // including the early returns for a stop.
            stopCursor = contentResolver.query(task.getUri(), null, "is_stopped=1", null, null);
            transport = task.transportInfo.toTransport();
            // Availability is checked before any size estimate. An unreachable transport fails
            // through the catch block with no entity marked yet.
            transport.checkAvailable();

            EntityType[] enabledEntities = task.getEnabledEntities(contentResolver);
            // First pass: each entity's size is estimated and stored with status 100 and zero
            // progress. The sizes are summed into progressLength, which is saved once after the
            // loop; entities of 300 and 700 give a progress_length of 1000.
            for (EntityType item : enabledEntities) {
                if (isStopped()) {
                    task.setProgressError(contentResolver);
                    notifier.showCancelled(task);
                    return;
                }
                long length = item.getEntityBackup(this).estimateSize(transport, task.compressed, task.password);
                item.status = 100;
                item.length = length;
                item.progress = 0L;
                ContentValues itemValues = new ContentValues();
                itemValues.put("length", length);
                itemValues.put("status", item.status);
                itemValues.put("progress", item.progress);
                contentResolver.update(item.getUri(), itemValues, null, null);
                task.progressLength += length;
            }
            ContentValues lengthValues = new ContentValues();
            lengthValues.put("progress_length", task.progressLength);
            contentResolver.update(task.getUri(), lengthValues, null, null);

            backupMeta.setPassword(task.password);
            backupMeta.setCompressed(task.compressed);

            // Second pass: each entity gets its own subdirectory, named by its handler, inside
            // path. Reopening path after each entity puts the next entity's directory beside it.
            transport.createDirectory(path);
            for (int i = 0; i < enabledEntities.length; i++) {
                if (isStopped()) {
                    task.setProgressError(contentResolver);
                    notifier.showCancelled(task);
                    return;
                }
                // currentItem is what onProgress and onFinished update while handler.backup runs.
                currentItem = enabledEntities[i];
                currentItem.status = 200;
                ContentValues statusValues = new ContentValues();
                statusValues.put("status", currentItem.status);
                contentResolver.update(currentItem.getUri(), statusValues, null, null);
                BackupHandler handler = currentItem.getEntityBackup(this);
                task.progressStatus = 201;
                task.progressEntityType = currentItem.type;
                ContentValues entityValues = new ContentValues();
                entityValues.put("progress_status", task.progressStatus);
                entityValues.put("progress_entity_type", task.progressEntityType);
                contentResolver.update(task.getUri(), entityValues, null, null);
                String directoryName = handler.getName();
                transport.makeDirectory(directoryName);
                transport.changeDirectory(directoryName);
                // This service is passed as the listener, so the handler's progress reports and
                // cancellation checks go through the methods below.
                handler.backup(transport, task.compressed, task.password, this, 0);
                currentItem.status = 400;
                ContentValues finishedValues = new ContentValues();
                finishedValues.put("status", currentItem.status);
                contentResolver.update(currentItem.getUri(), finishedValues, null, null);
                // Only entities whose backup returned without throwing are added to the metadata
                // saved after the loop.
                backupMeta.addEntity(handler);
                transport.openDirectory(path);
            }

            transport.openDirectory(path);
            backupMeta.save(transport);
            // The entry records the transport location and type, and a size taken from
            // progressLength truncated to a whole number.
            backupEntry = new BackupEntry(backupMeta);
            backupEntry.location = transport.getPath();
            backupEntry.type = transport.getType().name();
            backupEntry.size = (long) task.progressLength;
            // Pruning failures are logged and do not fail the run, since the backup and its
            // metadata are already written.
            if (task.backupCounter > 0) {
                try {
                    removeOldestEntries(transport, task.backupCounter);
                } catch (Exception e) {
                    Log.e("com.belsanor.backup", logTag + ": Problem while removing BucketMeta", e);
                }
            }
            Log.d("com.belsanor.backup", logTag + ": backup took " + (System.currentTimeMillis() - startTime)
                    + "ms");
        } catch (Exception e) {
            Log.e("com.belsanor.backup", logTag + ": Problem while backuping", e);
            if (task != null) {
                task.progressStatus = 300;
                // A null message falls back to the exception's toString. Messages longer than 70
                // characters are cut to 70, and "..." is always appended.
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                String shortMessage = message.length() > 70 ? message.substring(0, 70) : message;
                task.progressStatusMessage = getString(
                        R.string.backup_notification_error_message,
                        shortMessage + "...");
                ContentValues errorValues = new ContentValues();
                errorValues.put("progress_status", task.progressStatus);
                errorValues.put("progress_status_message", task.progressStatusMessage);
                getContentResolver().update(task.getUri(), errorValues, null, null);
            }
            notifier.showError(task, e);
            return;
        } finally {
            // Runs after success, error and early stop returns alike; a failure to close the
            // transport is ignored.
            if (stopCursor != null) {
                stopCursor.close();
            }
            if (transport != null) {
                try {
                    transport.close();
                } catch (IOException ignored) {
                }
            }
        }

        // A stop found while old backups were removed has already ended the run as cancelled.
        if (task.progressStatus == 401) {
            return;
        }
        Log.d("com.belsanor.backup", logTag + ": backup finished");
        // Reached only when the try block completed, since the catch block returns; 400 marks
        // success.
        task.progressStatus = 400;
        ContentValues finishValues = new ContentValues();
        finishValues.put("progress_status", task.progressStatus);
        contentResolver.update(task.getUri(), finishValues, null, null);
        notifier.showFinished(task);

        // The finished entry is stored as JSON under backup_result_info; commit writes
        // synchronously on this worker thread.
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.belsanor.backup.SharedPreferences", Context.MODE_PRIVATE);
        try {
            String json = backupEntry.toJson().toString();
            sharedPreferences.edit().putString("backup_result_info", json)
                    .commit();
        } catch (JSONException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        }
        // Each successful and each failed item name is reported to Tracker as its own page view
        // path.
        for (String item : backupEntry.getItems().getNames()) {
            Tracker.getInstance(this).trackPageView("/Backup/Items/" + item);
        }
        for (String item : backupEntry.getFailureItems().getNames()) {
            Tracker.getInstance(this).trackPageView("/Backup/Failure/" + item);
        }
    }

    /**
     * Receives an entity's final absolute progress, not a delta. The difference from the stored
     * value goes to the task total, so a stored 800 and a final 1000 add 200. Batched increments
     * are dropped because the absolute value already covers them, and the timestamp restarts the
     * 1.5 s window.
     */
    @Override
    public final void onFinished(double progress, boolean force) {
        // The final value of an entity is always written, however soon after the last update.
        lastProgressTime = System.currentTimeMillis();
        pendingProgress = 0;
        if (currentItem != null) {
            double delta = progress - currentItem.progress;
            currentItem.setProgress(contentResolver, progress);
            if (task != null) {
                task.addProgress(contentResolver, delta);
                notifier.showProgress(task);
            }
        }
    }

    /**
     * Receives increments. Increments of 10 arriving 0.5 s and 1.0 s after the last write are only
     * summed. An increment of 5 at 1.6 s then writes all 25 to the entity and the task at once.
     * The entity's value is stored truncated to a whole number.
     */
    @Override
    public final void onProgress(double delta) {
        long now = System.currentTimeMillis();
        // Increments that come sooner than 1.5 s after the last update are added to the next one.
        pendingProgress += delta;
        if (now - lastProgressTime < 1500L) {
            return;
        }
        lastProgressTime = now;
        delta = pendingProgress;
        pendingProgress = 0;
        if (currentItem != null) {
            currentItem.setProgress(contentResolver, (long) (currentItem.progress + delta));
        }
        if (task != null) {
            task.addProgress(contentResolver, delta);
            notifier.showProgress(task);
        }
    }

    /**
     * Polled by handlers during backup. It returns false without querying for 3 s after each real
     * check, so a stop request can take about 3 s to be noticed.
     */
    @Override
    public final boolean isCancelled() {
        long now = System.currentTimeMillis();
        if (now - lastStopCheckTime < 3000L) {
            return false;
        }
        lastStopCheckTime = now;
        return isStopped();
    }

    /**
     * requery reloads the filtered row, and a count above 0 means is_stopped is set. A missing
     * cursor or a failed requery counts as not stopped.
     */
    private boolean isStopped() {
        return stopCursor != null && stopCursor.requery() && stopCursor.getCount() > 0;
    }

    /**
     * Keeps at most backupCounter backup directories at the transport's base directory. Visible
     * directories are counted first. Only if they exceed backupCounter is each one's metadata
     * loaded; directories whose metadata fails to load are skipped and never deleted. The loaded
     * list is sorted with BackupTimeComparator and the first count minus backupCounter entries are
     * deleted, so 5 loadable backups with a counter of 2 delete the first 3. A stop in either loop
     * marks the task and returns. A failed listing or delete throws IOException.
     */
    private void removeOldestEntries(Transport transport, int backupCounter) throws IOException {
        // resetDirectory is called before each listing, load and delete so names resolve from the
        // base directory, not from the directory entered on the previous step.
        transport.resetDirectory();
        ArrayList<FileEntry> directories = transport.listFiles();
        if (directories == null) {
            throw new IOException();
        }
        ArrayList<FileEntry> visibleDirectories = new ArrayList<FileEntry>();
        for (FileEntry entry : directories) {
            // Plain files and hidden entries are excluded, so only visible directories count
            // toward the limit.
            if (entry.isDirectory() && !entry.isHidden()) {
                visibleDirectories.add(entry);
            }
        }
        directories = visibleDirectories;
        if (directories.size() > backupCounter) {
            ArrayList<BackupMeta> metaList = new ArrayList<BackupMeta>();
            for (FileEntry entry : directories) {
                if (isStopped()) {
                    task.setProgressError(contentResolver);
                    notifier.showCancelled(task);
                    return;
                }
                transport.resetDirectory();
                transport.changeDirectory(entry.getName());
                BackupMeta meta = new BackupMeta(this);
                try {
                    meta.load(transport);
                } catch (Exception ignored) {
                    continue;
                }
                meta.setDir(entry.getName());
                metaList.add(meta);
            }
            int count = metaList.size();
            if (count > backupCounter) {
                Collections.sort(metaList, new BackupTimeComparator());
                for (int i = 0; i < count - backupCounter; i++) {
                    if (isStopped()) {
                        task.setProgressError(contentResolver);
                        notifier.showCancelled(task);
                        return;
                    }
                    BackupMeta meta = metaList.get(i);
                    transport.resetDirectory();
                    if (!transport.deleteDirectory(meta.getDir())) {
                        throw new IOException();
                    }
                }
            }
        }
    }
}
