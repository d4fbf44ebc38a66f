/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.device.messages;

import com.dallavo.opensignatureapi.jna.sopad.BioData;

import org.jopensignature.sign.BaseMessage;

public class GetBioDataMessageReply extends BaseMessage {

    private final BioData bioData;

    public GetBioDataMessageReply(BioData bioData) {
        this.bioData = bioData;
    }

    /** Null when no signature has been captured. */
    public BioData getBioData() {
        return bioData;
    }
}
