/*
 * A dialog that collects a username and password from two text fields and hands both to a
 * CredentialsCallback when OK is pressed, while Cancel only closes it. The dialog registers itself
 * as the OK button's click handler, so onClick is the only path to the callback. Both field
 * contents are written to the instance-state bundle and read back on restore, so they survive the
 * dialog being recreated.
 */
package com.belsanor.backup.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belsanor.backup.pro.R;

public final class AuthDialog
    extends AlertDialog
    implements DialogInterface.OnClickListener
{
    /**
     * May be null; onClick then reports nothing and the dialog simply closes.
     */
    private final CredentialsCallback listener;
    private String initialText;
    private final EditText usernameField;
    private final EditText passwordField;

    public AuthDialog (
            Context          context,
            CredentialsCallback listener)
    {
        super (context);

        this.listener = listener;
        initialText   = null;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate (R.layout.dialog_auth, null);

        setView (view);

        setIcon (0);

        setTitle (context.getText (R.string.smbtransport_access));
        setButton (BUTTON_POSITIVE, context.getText (android.R.string.ok), this);
        // A null handler means Cancel only dismisses the dialog and never reaches the callback.
        setButton (BUTTON_NEGATIVE, context.getText (android.R.string.cancel), (DialogInterface.OnClickListener) null);

        // These lookups run on the view inflated above, so the IDs must exist in dialog_auth;
        // otherwise findViewById returns null and the setText below throws.
        usernameField = (EditText) view.findViewById (R.id.settings_username);
        passwordField = (EditText) view.findViewById (R.id.settings_password);
        usernameField.setText (initialText);
    }

 // Dialog_OnClickListener

    public final void onClick (DialogInterface dialog,
                               int             which)
    {
        if (listener != null)
        {
            // Focus is cleared from both fields before their text is read and passed on together.
            usernameField.clearFocus ();
            passwordField.clearFocus ();
            listener.onCredentialsChosen (usernameField.getText ().toString (),
                                          passwordField.getText ().toString ());
        }
    }

 // Dialog

    public final Bundle onSaveInstanceState ()
    {
        Bundle state = super.onSaveInstanceState ();

        
        state.putString ("AuthDialog.username", usernameField.getText ().toString ());
        state.putString ("AuthDialog.password", passwordField.getText ().toString ());

        return state;
    }

    public final void onRestoreInstanceState (Bundle savedInstanceState)
    {
        // The base dialog state is restored first, and the keys read here must match those written
        // in onSaveInstanceState.
        super.onRestoreInstanceState (savedInstanceState);

        usernameField.setText (savedInstanceState.getString ("AuthDialog.username"));
        passwordField.setText (savedInstanceState.getString ("AuthDialog.password"));
    }
}
