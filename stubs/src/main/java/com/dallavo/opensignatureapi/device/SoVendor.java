/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.device;

public class SoVendor {

    public String getName() {
        return "Signature pad vendor";
    }
}
