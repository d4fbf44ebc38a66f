/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses.
 */
package org.jopensignature.sign;

/** A message to a signing device. */
public abstract class BaseMessage {
}
