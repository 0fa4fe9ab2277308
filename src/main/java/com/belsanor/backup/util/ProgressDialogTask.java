/*
 * Background task that shows a progress dialog on its target Context while it runs and dismisses
 * it when it finishes. A new Context can be attached mid-run, and the dialog is shown again there.
 * The task is the dialog's cancel listener, so cancelling the dialog cancels the work.
 */
package com.belsanor.backup.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class ProgressDialogTask extends WeakTargetTask implements
        DialogInterface.OnCancelListener {

    /**
     * Weak, so the task never keeps a dialog, or its old Context, alive. get() may return null at
     * any time.
     */
    private WeakReference dialogRef = new WeakReference(null);
    private ProgressDialogParams dialogParams;

    public ProgressDialogTask(Context context, ProgressDialogParams dialogParams) {
        super(context);

        this.dialogParams = dialogParams;
    }

    public final void attach(Context context) {
        // Calls super directly, because this class's setTarget forwards back to attach.
        super.setTarget(context);
        final ProgressDialog dlg = (ProgressDialog) dialogRef.get();
        if (dlg != null) {
            // A running task whose dialog is off screen gets a new one on the new context, and a
            // finished task whose dialog still shows has it dismissed. With no remembered dialog,
            // nothing changes.
            if (getStatus() == AsyncTask.Status.RUNNING && !dlg.isShowing()) {
                showDialog(context);
            } else if (getStatus() != AsyncTask.Status.RUNNING && dlg.isShowing()) {
                dismissDialog();
            }
        }
    }

    @Override
    protected final void onTargetPreExecute(Object o) {
        showDialog((Context) o);
    }

    @Override
    protected final void onTargetPostExecute(Object o, Object result) {
        dismissOnResult((Context) o, result);
    }

    protected void dismissOnResult(Context context, Object result) {
        dismissDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (getStatus() == AsyncTask.Status.RUNNING) {
            // Passing true lets the running work be interrupted.
            cancel(true);
        }
    }

    @Override
    public final void setTarget(Object target) {
        // Every retarget goes through attach, so the dialog follows the new Context.
        attach((Context) target);
    }

    private void showDialog(Context context) {
        if (dialogParams != null) {
            final ProgressDialog dlg = ProgressDialog.show(context,
                    dialogParams.title,
                    dialogParams.message, 
                    dialogParams.indeterminate,
                    dialogParams.cancelable, this);
            dialogRef = new WeakReference(dlg);
        }
    }

    public final void dismissDialog() {
        final ProgressDialog dlg = (ProgressDialog) dialogRef.get();
        if (dlg != null) {
            dlg.dismiss();
        }
    }
}
