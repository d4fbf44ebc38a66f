/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses.
 */
package org.jopensignature.sign;

import java.awt.Graphics2D;

/** Renders the pages of a document for the device. Pages are counted from 0. */
public interface DocumentRenderer {

    Dimension getPageSize(int pageIndex);

    int getTotalPageCount();

    /** Draws the region of interest, in its own resolution, at 0, 0 of the target. */
    void render(int pageIndex, Rectangle regionOfInterest, Graphics2D target);

    void addListener(DocumentRendererListener listener);

    void removeListener(DocumentRendererListener listener);
}
