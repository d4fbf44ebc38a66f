/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.helpers;

public final class LibraryLoader {

    private LibraryLoader() {
    }

    /** The stand-in driver is Java: there is no native library to load. */
    public static void load(String librarySet) {
    }
}
