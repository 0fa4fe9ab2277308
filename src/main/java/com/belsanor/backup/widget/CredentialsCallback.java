/*
 * Receives the username and password entered in AuthDialog when OK is pressed.
 */
package com.belsanor.backup.widget;

public interface CredentialsCallback
{
    void onCredentialsChosen (String username,
                              String password);
}
