/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses.
 */
package org.jopensignature.sign;

import java.awt.image.BufferedImage;

public interface SignatureListener {

    void updateRendering(BufferedImage image);

    void signatureFinished(SignatureResult result);
}
