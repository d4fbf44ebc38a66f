/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.helpers;

import java.util.logging.Logger;

public final class SoLogger {

    private SoLogger() {
    }

    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
