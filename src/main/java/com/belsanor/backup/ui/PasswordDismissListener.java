/*
 * Cancel listener for the password dialog; cancelling it resets the dialog just as the cancel
 * button's click does.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Password dialog dismiss listener
 */
final class PasswordDismissListener implements DialogInterface.OnCancelListener
{
  private PasswordDialog dialog;
  
  PasswordDismissListener(PasswordDialog dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public final void onCancel(final DialogInterface dialogInterface)
  {
    this.dialog.resetDialog();
  }
}
