/*
 * Receives the name text from RenameDialog when its action button is pressed.
 */
package com.belsanor.backup.widget;

public interface NameCallback {
    public void onNameChosen(String value);
}
