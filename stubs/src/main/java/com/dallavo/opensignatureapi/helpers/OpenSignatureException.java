/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.helpers;

public class OpenSignatureException extends Exception {

    private static final long serialVersionUID = 1L;

    public OpenSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
