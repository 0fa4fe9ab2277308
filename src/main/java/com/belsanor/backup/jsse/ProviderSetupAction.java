/*
 * A PrivilegedAction that, when run, writes service entries into the Provider given to its
 * constructor, mapping algorithm names to implementation class names. It returns null, as a Void
 * action must.
 */
package com.belsanor.backup.jsse;

import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * Registers the TLS context and the X.509 key and trust manager factories of the platform's JSSE
 * implementation in the provider.
 */
final class ProviderSetupAction implements PrivilegedAction<Void> {

    private final Provider provider;

    ProviderSetupAction(final Provider provider) {
        this.provider = provider;
    }

    @Override
    public Void run() {
        provider.put("SSLContext.TLS", "org.apache.harmony.xnet.provider.jsse.SSLContextImpl");
        // The alias makes a request for TLSv1 resolve to the same SSLContext entry as TLS.
        provider.put("Alg.Alias.SSLContext.TLSv1", "TLS");
        provider.put("KeyManagerFactory.X509", "org.apache.harmony.xnet.provider.jsse.KeyManagerFactoryImpl");
        provider.put("TrustManagerFactory.X509", "org.apache.harmony.xnet.provider.jsse.TrustManagerFactoryImpl");
        return null;
    }
}
