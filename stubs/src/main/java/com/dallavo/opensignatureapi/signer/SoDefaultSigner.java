/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.signer;

import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.SoSigningDevice;

import org.jopensignature.sign.SignatureContext;
import org.jopensignature.sign.SignatureListener;
import org.jopensignature.sign.Signer;
import org.jopensignature.sign.SigningDevice;

/** Runs the sign task of its device's configuration on a thread of its own. */
public class SoDefaultSigner implements Signer {

    private final SoSigningDevice device;

    private volatile Thread thread;

    public SoDefaultSigner(SoSigningDevice device) {
        this.device = device;
    }

    @Override
    public SigningDevice getSigningDevice() {
        return device;
    }

    /** The thread of the last signing, or null before the first. */
    public Thread getThread() {
        return thread;
    }

    @Override
    public void startSigning(SignatureContext context, SignatureListener listener) {
        SoDeviceConfiguration configuration = device.getConfiguration();
        configuration.getSignTask().setSigningTimeout(configuration.getSigningTimeout());
        thread = new Thread(configuration.getSignTask(), "signer " + device.getIdentifier());
        thread.start();
    }
}
