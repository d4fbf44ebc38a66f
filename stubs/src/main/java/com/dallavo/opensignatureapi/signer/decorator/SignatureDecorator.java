/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.signer.decorator;

import java.awt.image.BufferedImage;

import org.jopensignature.sign.Rectangle;

/** Draws on the rendered page around the signature area. */
public interface SignatureDecorator {

    BufferedImage decorate(BufferedImage image, Rectangle rectangle);
}
