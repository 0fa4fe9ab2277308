package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Password dialog button listener that closes the dialog
 */
final class DialogDismissListener implements DialogInterface.OnClickListener
{
  private PasswordDialog dialog;
  
  DialogDismissListener(PasswordDialog dialog)
  {
    this.dialog = dialog;
  }
  
  /**
   * Closes the password dialog without notifying its listener.
   */
  @Override
  public final void onClick(final DialogInterface dialogInterface, final int which)
  {
    this.dialog.close();
  }
}
