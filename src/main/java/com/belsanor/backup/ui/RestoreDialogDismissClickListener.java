/*
 * Dialog button handler that calls RestoreDialogHelper's static dismiss with its helper. This is
 * the same call RestoreDialogCancelListener makes, so a cancel and this button end alike.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Confirm dialog button listener that aborts the dialog
 */
final class RestoreDialogDismissClickListener implements DialogInterface.OnClickListener
{
  /**
   * The helper passed to the static dismiss; the button id is ignored.
   */
  private RestoreDialogHelper dialog;
  
  RestoreDialogDismissClickListener(RestoreDialogHelper dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick(final DialogInterface dialogInterface, final int which)
  {
    // This button aborts the dialog; it does not confirm it.
    RestoreDialogHelper.dismissRestoreDialog(this.dialog);
  }
}
