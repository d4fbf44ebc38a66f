/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.jna.sopad;

/** One pen sample of the bio data. */
public class SOPAD_TDataFrameEx {

    public int x;

    public int y;

    /** The pressure: 0 with the pen lifted. */
    public int z;

    public int FrameNumber;

    /** The stroke the sample belongs to. */
    public int LineNumber;

    /** Milliseconds since the capture started. */
    public int timecode;
}
