/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.signer.task;

import com.dallavo.opensignatureapi.helpers.OpenSignatureException;
import com.dallavo.opensignatureapi.jna.sopad.Sopadd2cLibrary;

import java.awt.image.BufferedImage;

/** The work of one signing, which the signer runs on a thread of its own. */
public abstract class AbstractSignTask implements Runnable {

    protected volatile boolean acceptSignature;

    protected volatile boolean repeatSigning;

    protected volatile boolean cancelSigning;

    /** The stand-in pad shows no buttons of its own while signing. */
    protected volatile boolean signingButtonsVisible;

    private volatile boolean signingStarted;

    private volatile boolean signingFinished;

    private volatile int signingTimeout;

    /** The signer hands on the time-out of the device's configuration, in milliseconds. */
    public void setSigningTimeout(int signingTimeout) {
        this.signingTimeout = signingTimeout;
    }

    protected void resetSigningFinished() {
        signingStarted = false;
        signingFinished = false;
    }

    /** True from the first pen point of the capture. */
    protected boolean isSigningStarted() {
        return signingStarted;
    }

    /** True once the pen has been lifted for the signing time-out. */
    protected boolean isSigningFinished() {
        return signingFinished;
    }

    /** The stand-in pad keeps the page it shows as the background of the signature. */
    protected void setDocViewSignatureImage() {
    }

    protected void startCapture() throws OpenSignatureException {
        if (!Sopadd2cLibrary.INSTANCE.startCapture(signingTimeout, () -> signingStarted = true, () -> signingFinished = true)) {
            throw new OpenSignatureException("No pad to capture from.", null);
        }
    }

    /** The signature so far, or null before the first stroke. */
    protected BufferedImage getSignatureBitmap() {
        return Sopadd2cLibrary.INSTANCE.signatureBitmap();
    }
}
