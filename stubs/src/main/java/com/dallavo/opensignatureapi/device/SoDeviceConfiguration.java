/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.device;

import com.dallavo.opensignatureapi.signer.task.AbstractSignTask;

/** What a device is set to: the signing time-out and the task that signing runs. */
public class SoDeviceConfiguration {

    /** The pad's buttons during signing. */
    public interface SignatureButtonsListener {

        void onRepeat();

        void onCancel();

        void onAccept();
    }

    private int signingTimeout;

    private AbstractSignTask signTask;

    public SoDeviceConfiguration() {
    }

    public SoDeviceConfiguration(int version, int signingTimeout, boolean option1, boolean option2, AbstractSignTask signTask) {
        this.signingTimeout = signingTimeout;
        this.signTask = signTask;
    }

    public void setSigningTimeout(int signingTimeout) {
        this.signingTimeout = signingTimeout;
    }

    public int getSigningTimeout() {
        return signingTimeout;
    }

    public AbstractSignTask getSignTask() {
        return signTask;
    }

    /** The stand-in pad shows each page whole, at zoom 1. */
    public void setDocViewInitialZoom(int zoom) {
    }
}
