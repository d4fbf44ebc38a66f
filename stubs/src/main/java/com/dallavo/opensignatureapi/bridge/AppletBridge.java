/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.bridge;

/** The bridge that the applet's signature provider loads. */
public class AppletBridge extends LibraryBridge {
}
