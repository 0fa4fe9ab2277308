package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Password dialog cancel listener
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener
{
  private PasswordDialog dialog;
  
  DialogCancelListener(PasswordDialog dialog)
  {
    this.dialog = dialog;
  }
  
  /**
   * Cancelling the password dialog closes it the same way the dismiss button does.
   */
  @Override
  public final void onCancel(final DialogInterface dialogInterface)
  {
    this.dialog.close();
  }
}
