/*
 * A single-field password dialog that uses OK and Cancel buttons from its own layout rather than
 * AlertDialog buttons. Each button gets a small listener holding this dialog: OK reads
 * passwordField and calls listener, and Cancel only dismisses. listener and passwordField are
 * package-private so OkClickListener can reach them. The field text is saved to and restored from
 * the instance-state bundle.
 */
package com.belsanor.backup.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belsanor.backup.pro.R;

public final class PasswordDialog
    extends AlertDialog
{
    /**
     * May be null; OkClickListener then skips the callback but still dismisses.
     */
    final PasswordCallback listener;
    private String initialText;
    final EditText passwordField;

    public PasswordDialog (Context          context,
                         PasswordCallback listener)
    {
        super (context);
        
        this.listener = listener;
        initialText = null;

        setTitle (context.getText (R.string.settings_password_title));

        setIcon (0);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate (R.layout.set_password, null);

        setView (view);

        passwordField = (EditText) view.findViewById (R.id.settings_password);
        passwordField.setText (initialText);
        
        // These are plain layout views, not dialog buttons, so they do not close the dialog on
        // their own and each listener calls dismiss itself.
        Button buttonOK = (Button) view.findViewById (R.id.buttonOK);
        Button buttonCancel = (Button) view.findViewById (R.id.buttonCancel);
        
        buttonCancel.setOnClickListener (new CancelClickListener (this));
        buttonOK.setOnClickListener (new OkClickListener (this));
        
    }

 // Dialog

    public final Bundle onSaveInstanceState ()
    {
        Bundle state = super.onSaveInstanceState ();

        state.putString ("PasswordDialog.value", passwordField.getText ().toString ());

        return state;
    }

    public final void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState (savedInstanceState);

        passwordField.setText (savedInstanceState.getString ("PasswordDialog.value"));
    }
}
