package com.belsanor.backup.jsse;

import java.security.AccessController;
import java.security.Provider;

/**
 * Security provider that registers its services in a privileged action.
 */
public final class JsseProvider extends Provider {

    public JsseProvider() {
        super("HarmonyJSSE", 1.0, "Harmony JSSE Provider");

        // doPrivileged runs the service setup with this code's permissions rather than those of
        // whoever creates the provider.
        AccessController.doPrivileged(new ProviderSetupAction(this));
    }
}
