/*
 * A dialog with one text field for a new name, passing the text to a NameCallback when the action
 * button is pressed, while the second button only cancels. The dialog is its own handler for the
 * action button, so onClick is where the callback runs. setName lets the caller prefill the field
 * after construction, and the field text is saved to and restored from the instance-state bundle.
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

public final class RenameDialog
    extends AlertDialog
    implements DialogInterface.OnClickListener
{
    private final NameCallback listener;
    private String initialText;
    private final EditText nameField;

    public RenameDialog (Context          context,
                         NameCallback listener)
    {
        super (context);
        
        this.listener = listener;
        initialText = null;

        setTitle (context.getText (R.string.rename_bucket_title));
        // setButton and setButton2 set the first and second buttons; with this as handler onClick
        // fires for the first, and the null handler on the second only dismisses.
        setButton (context.getText (R.string.rename_bucket_action), this);
        setButton2 (context.getText (android.R.string.cancel), (DialogInterface.OnClickListener) null);

        setIcon (0);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate (R.layout.rename_bucket, null);

        setView (view);

        nameField = (EditText) view.findViewById (R.id.bucket_name);
        nameField.setText (initialText);
    }

 // DialogInterface.OnClickListener

    public final void onClick (DialogInterface dialog,
                               int                 which)
    {
        if (listener != null)
        {
            nameField.clearFocus ();
            listener.onNameChosen (nameField.getText ().toString ());
        }
    }

 // accessors

    public final void setName (String value)
    {
        // Called after construction, this replaces the null initial text the constructor put in
        // the field.
        nameField.setText (value);
    }

 // Dialog

    public final Bundle onSaveInstanceState ()
    {
        Bundle state = super.onSaveInstanceState ();

        state.putString ("RenameDialog.value", nameField.getText ().toString ());

        return state;
    }

    public final void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState (savedInstanceState);

        nameField.setText (savedInstanceState.getString ("RenameDialog.value"));
    }
}
