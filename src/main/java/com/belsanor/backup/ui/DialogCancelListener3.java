package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Confirm dialog cancel listener
 */
final class DialogCancelListener3 implements DialogInterface.OnCancelListener
{
  private RestoreDialogHelper dialog;
  
  DialogCancelListener3(RestoreDialogHelper dialog)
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
