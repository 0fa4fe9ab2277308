// Stands in for the market licensing library's ServerManagedPolicy (com.android.vending.licensing).
package com.android.vending.licensing;

import android.content.Context;

/**
 * Policy that follows the licence server's answers.
 */
public class ServerManagedPolicy implements Policy {

    /**
     * Stores nothing; the library's policy keeps server answers.
     */
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
