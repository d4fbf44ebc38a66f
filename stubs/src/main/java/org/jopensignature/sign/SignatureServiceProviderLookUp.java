/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses.
 */
package org.jopensignature.sign;

import java.util.ServiceLoader;

public final class SignatureServiceProviderLookUp {

    private SignatureServiceProviderLookUp() {
    }

    /** The first provider registered as a Java service, or null when there is none. */
    public static SignatureServiceProvider getDefaultSignatureServiceProvider() {
        return ServiceLoader.load(SignatureServiceProvider.class).findFirst().orElse(null);
    }
}
