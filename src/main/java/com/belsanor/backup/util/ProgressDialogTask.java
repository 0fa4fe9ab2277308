package com.belsanor.backup.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class ProgressDialogTask<T, P, R> extends WeakTargetTask<T, P, R> implements
        DialogInterface.OnCancelListener {

    private WeakReference dialogRef;
    private ProgressDialogParams dialogParams;

    public ProgressDialogTask(Context context, ProgressDialogParams dialogParams) {
        super((T) context);

        this.dialogParams = dialogParams;
    }

    public final void attach(Context context) {
        super.setTarget((T) context);
        final ProgressDialog dlg = (ProgressDialog) dialogRef.get();
        if (dlg != null) {
            if (getStatus() == AsyncTask.Status.RUNNING && !dlg.isShowing()) {
                showDialog(context);
            } else if (getStatus() != AsyncTask.Status.RUNNING && dlg.isShowing()) {
                dismissDialog();
            }
        }
    }

    @Override
    protected final void onTargetPreExecute(T o) {
        showDialog((Context) o);
    }

    @Override
    protected final void onTargetPostExecute(T o, R result) {
        dismissOnResult((Context) o, result);
    }

    protected void dismissOnResult(Context object, R result) {
        dismissDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (getStatus() == AsyncTask.Status.RUNNING) {
            cancel(true);
        }
    }

    @Override
    public final void setTarget(T target) {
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
