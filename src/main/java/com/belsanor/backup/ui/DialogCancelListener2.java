package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Confirm dialog button listener that confirms the dialog
 */
final class DialogCancelListener2 implements DialogInterface.OnClickListener
{
  private ConfirmDialog dialog;
  
  DialogCancelListener2(ConfirmDialog dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick(final DialogInterface dialogInterface, final int which)
  {
    // This button confirms the dialog; it does not abort it.
    this.dialog.confirm();
  }
}
