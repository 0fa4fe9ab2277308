/*
 * Dialog button handler that calls cancelRestoreTask on the activity held by the given
 * RestoreDialogHelper.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Confirm dialog button listener that confirms the dialog
 */
final class RestoreTaskCancelClickListener implements DialogInterface.OnClickListener
{
  /**
   * The activity is reached through this helper, so the helper's activity field must be set before
   * the button is pressed.
   */
  private RestoreDialogHelper dialog;
  
  RestoreTaskCancelClickListener(RestoreDialogHelper dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick(final DialogInterface dialogInterface, final int which)
  {
    // This button confirms the dialog; it does not abort it.
    this.dialog.activity.cancelRestoreTask();
  }
}
