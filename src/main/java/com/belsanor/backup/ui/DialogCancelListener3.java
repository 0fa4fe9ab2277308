package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Confirm dialog cancel listener
 */
final class DialogCancelListener3 implements DialogInterface.OnCancelListener
{
  private ConfirmDialog dialog;
  
  DialogCancelListener3(ConfirmDialog dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public final void onCancel(final DialogInterface dialogInterface)
  {
    // Cancelling the confirm dialog aborts it, the same as the aborting button.
    this.dialog.abort();
  }
}
