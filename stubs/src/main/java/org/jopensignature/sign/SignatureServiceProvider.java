/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses.
 */
package org.jopensignature.sign;

/** A provider of signing devices, found as a Java service. */
public interface SignatureServiceProvider {

    Signer createSigner(SigningDevice device);

    SigningDevice[] getSigningDevices();
}
