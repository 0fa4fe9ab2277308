/*
 * Click listener that compares a password dialog's two fields: on a match the password is saved,
 * otherwise both fields are emptied and the first is flagged.
 */
package com.belsanor.backup.ui;

import android.view.View;

import com.belsanor.backup.pro.R;

/**
 * Password dialog check listener
 */
final class PasswordCheckListener implements View.OnClickListener
{
  private PasswordDialog dialog;
  
  PasswordCheckListener(PasswordDialog dialog)
  {
    this.dialog = dialog;
  }
  
  /**
   * The comparison is exact and case-sensitive, so two empty fields count as a match and are
   * saved.
   */
  @Override
  public final void onClick(final View view)
  {
    // Verify if both strings match
    if (this.dialog.passwordInput.getText().toString().equals(this.dialog.retypeInput.getText().toString()))
    {
      PasswordDialog.savePassword(this.dialog);
    }
    
    // Update UI
    else
    {
      // Do reset UI update
      this.dialog.passwordInput.setText("");
      this.dialog.retypeInput.setText("");
      this.dialog.passwordInput.setError(this.dialog.activity.getString(R.string.settings_password_check_password));
      // Focus moves back to the first field so its error is visible and the user retypes from the
      // start.
      this.dialog.passwordInput.requestFocus();
    }
  }
}
