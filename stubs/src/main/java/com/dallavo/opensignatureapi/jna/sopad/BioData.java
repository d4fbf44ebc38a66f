/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.jna.sopad;

/** The bio data of a signature: its pen samples and an AES key encrypted to the pad's key. */
public class BioData {

    private final byte[] encryptedAesKey;

    private final SOPAD_TDataFrameEx[] dataFramesEx;

    public BioData(byte[] encryptedAesKey, SOPAD_TDataFrameEx[] dataFramesEx) {
        this.encryptedAesKey = encryptedAesKey;
        this.dataFramesEx = dataFramesEx;
    }

    public byte[] getEncryptedAesKey() {
        return encryptedAesKey;
    }

    public SOPAD_TDataFrameEx[] getDataFramesEx() {
        return dataFramesEx;
    }
}
