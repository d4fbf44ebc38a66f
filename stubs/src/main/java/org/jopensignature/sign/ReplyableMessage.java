/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses.
 */
package org.jopensignature.sign;

/** A message that the device answers through its receiver. */
public abstract class ReplyableMessage extends BaseMessage {

    private final ReplyReceiver receiver;

    protected ReplyableMessage(ReplyReceiver receiver) {
        this.receiver = receiver;
    }

    public void reply(BaseMessage reply) {
        receiver.receive(this, reply);
    }
}
