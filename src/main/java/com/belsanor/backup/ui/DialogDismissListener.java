package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Cancel-confirmation dialog button listener that closes the dialog
 */
final class DialogDismissListener implements DialogInterface.OnClickListener
{
  private RestoreDialogHelper dialog;
  
  DialogDismissListener(RestoreDialogHelper dialog)
  {
    this.dialog = dialog;
  }
  
  /**
   * Closes the dialog without cancelling the restore.
   */
  @Override
  public final void onClick(final DialogInterface dialogInterface, final int which)
  {
    RestoreDialogHelper.dismissRestoreDialog(this.dialog);
  }
}
