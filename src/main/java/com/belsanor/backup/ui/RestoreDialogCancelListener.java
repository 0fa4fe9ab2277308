/*
 * Cancel listener that sends a cancel of the restore confirm dialog to RestoreDialogHelper's
 * static dismiss, using the helper it holds.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Confirm dialog cancel listener
 */
final class RestoreDialogCancelListener implements DialogInterface.OnCancelListener
{
  /**
   * The helper passed to the static dismiss; the DialogInterface argument is not used.
   */
  private RestoreDialogHelper dialog;
  
  RestoreDialogCancelListener(RestoreDialogHelper dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public final void onCancel(final DialogInterface dialogInterface)
  {
    // Cancelling the confirm dialog aborts it, the same as the aborting button.
    RestoreDialogHelper.dismissRestoreDialog(this.dialog);
  }
}
