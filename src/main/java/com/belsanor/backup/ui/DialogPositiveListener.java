package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Cancel-confirmation dialog button listener that cancels the restore
 */
final class DialogPositiveListener implements DialogInterface.OnClickListener
{
  private RestoreDialogHelper dialog;
  
  DialogPositiveListener(RestoreDialogHelper dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick(final DialogInterface dialogInterface, final int which)
  {
    // Cancels the restore, then closes and forgets the dialog.
    this.dialog.activity.cancelRestoreTask();
    RestoreDialogHelper.dismissRestoreDialog(this.dialog);
  }
}
