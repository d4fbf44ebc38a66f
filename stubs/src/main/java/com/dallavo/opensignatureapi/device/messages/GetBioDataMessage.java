/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.device.messages;

import org.jopensignature.sign.ReplyReceiver;
import org.jopensignature.sign.ReplyableMessage;

/** Asks the device for the bio data of the last signature; it replies a GetBioDataMessageReply. */
public class GetBioDataMessage extends ReplyableMessage {

    public GetBioDataMessage(ReplyReceiver receiver) {
        super(receiver);
    }
}
