/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.device;

/** A device without a pad behind it. */
public class SoHeadlessSigningDevice extends SoSigningDevice {

    public SoHeadlessSigningDevice(String identifier) {
        super(identifier);
    }
}
