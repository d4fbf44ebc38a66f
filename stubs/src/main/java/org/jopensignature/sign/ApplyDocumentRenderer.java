/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses.
 */
package org.jopensignature.sign;

/** Hands the device a renderer of the document to view, or null to end viewing. */
public class ApplyDocumentRenderer extends BaseMessage {

    private final DocumentRenderer renderer;

    public ApplyDocumentRenderer(DocumentRenderer renderer) {
        this.renderer = renderer;
    }

    public DocumentRenderer getRenderer() {
        return renderer;
    }
}
