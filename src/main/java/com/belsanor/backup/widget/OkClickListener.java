/*
 * Click handler for PasswordDialog's OK button: when the dialog has a callback it passes the
 * entered password to it, then dismisses the dialog whether or not a callback exists.
 */
package com.belsanor.backup.widget;

import android.view.View;

final class OkClickListener
    implements View.OnClickListener
{
    private PasswordDialog dialog;

    OkClickListener (PasswordDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void onClick (View v)
    {
        if (dialog.listener != null)
        {
            dialog.passwordField.clearFocus ();
            dialog.listener.onPasswordChosen (dialog.passwordField.getText ().toString ());
        }

        dialog.dismiss ();
    }
}
