/*
 * Click handler for PasswordDialog's Cancel button that dismisses the dialog without calling its
 * callback.
 */
package com.belsanor.backup.widget;

import android.view.View;

final class CancelClickListener
    implements View.OnClickListener
{
    private PasswordDialog dialog;

    CancelClickListener (PasswordDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void onClick (View v)
    {
        dialog.dismiss ();
    }
}
