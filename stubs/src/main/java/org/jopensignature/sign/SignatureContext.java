/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses.
 */
package org.jopensignature.sign;

/** Where and how to sign: the page, the signature rectangle and extra information. */
public class SignatureContext {

    public SignatureContext(Object document, MetaInfoField[] metaInfo, int page, Rectangle rectangle, boolean visible) {
    }
}
