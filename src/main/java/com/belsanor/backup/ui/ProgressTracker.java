/*
 * Tracks restore progress for one entity type and reports each change to its RestoreTask. The
 * public constructor takes the type and an estimated total from the handler. onProgress adds a
 * step, and onFinished sets an absolute amount; both publish the tracker. getProgress scales the
 * ratio, and cancellation is read from the task.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.entity.BackupHandler;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.entity.ProgressListener;
import com.belsanor.backup.transport.Transport;

/**
 * Reports restore progress for one entity type through RestoreTask.publish.
 */
final class ProgressTracker implements ProgressListener {
    boolean done;
    final EntityType type;
    private RestoreTask task;
    private final double total;
    private double current;

    private ProgressTracker(RestoreTask task, EntityType type, double total) {
        this.current = 0.0d;
        // done starts true, and onFinished then sets it to its incremental argument.
        this.done = true;
        this.task = task;
        this.type = type;
        this.total = total;
    }

    public ProgressTracker(RestoreTask taskobject, BackupHandler handler, Transport transport, boolean compressed, String password) {
        this(taskobject, handler.getType(), handler.estimateSize(transport, compressed, password));
    }

    // Progress scaled to 0..10000
    public final int getProgress() {
        // Example: current 250 of total 1000 gives 2500. A zero total gives 0 and avoids dividing
        // by zero.
        return (int) (this.total != 0.0d ? (this.current / this.total) * 10000.0d : 0.0d);
    }

    @Override
    public final void onFinished(double amount, boolean incremental) {
        // onFinished sets an absolute amount and onProgress adds to it. Both publish this tracker.
        this.done = incremental;
        this.current = amount;
        this.task.publish(this);
    }

    @Override
    public final void onProgress(double step) {
        this.current += step;
        this.task.publish(this);
    }

    @Override
    public final boolean isCancelled() {
        return this.task.isCancelled();
    }
}
