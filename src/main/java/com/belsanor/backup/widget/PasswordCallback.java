/*
 * Receives the password text from PasswordDialog when its OK button is pressed.
 */
package com.belsanor.backup.widget;

public interface PasswordCallback {
    public void onPasswordChosen (String password);
}
