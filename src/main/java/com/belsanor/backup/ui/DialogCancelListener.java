package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Cancel-confirmation dialog cancel listener
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener
{
  private RestoreDialogHelper dialog;
  
  DialogCancelListener(RestoreDialogHelper dialog)
  {
    this.dialog = dialog;
  }
  
  /**
   * Cancelling the dialog closes it the same way the dismiss button does.
   */
  @Override
  public final void onCancel(final DialogInterface dialogInterface)
  {
    RestoreDialogHelper.dismissRestoreDialog(this.dialog);
  }
}
