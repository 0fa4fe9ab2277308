/*
 * Click listener for a password dialog's cancel view; a click only calls resetDialog on the dialog
 * it was built with.
 */
package com.belsanor.backup.ui;

import android.view.View;

/**
 * Password dialog cancel listener
 */
final class PasswordCancelListener implements View.OnClickListener
{
  private PasswordDialog dialog;
  
  PasswordCancelListener(PasswordDialog dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick(final View view)
  {
    // Cancel dialog
    this.dialog.resetDialog();
  }
}
