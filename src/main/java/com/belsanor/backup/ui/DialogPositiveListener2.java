package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Confirm dialog button listener that aborts the dialog
 */
final class DialogPositiveListener2 implements DialogInterface.OnClickListener
{
  private ConfirmDialog dialog;
  
  DialogPositiveListener2(ConfirmDialog dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick(final DialogInterface dialogInterface, final int which)
  {
    // This button aborts the dialog; it does not confirm it.
    this.dialog.abort();
  }
}
