package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Password dialog button listener that notifies the dialog's listener
 */
final class DialogPositiveListener implements DialogInterface.OnClickListener
{
  private PasswordDialog dialog;
  
  DialogPositiveListener(PasswordDialog dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick(final DialogInterface dialogInterface, final int which)
  {
    // Notifies the listener only; this listener does not close the dialog.
    this.dialog.listener.onConfirm();
  }
}
