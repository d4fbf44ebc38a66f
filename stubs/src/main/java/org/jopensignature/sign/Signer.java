/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses.
 */
package org.jopensignature.sign;

public interface Signer {

    SigningDevice getSigningDevice();

    void startSigning(SignatureContext context, SignatureListener listener);
}
