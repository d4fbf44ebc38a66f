/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses.
 */
package org.jopensignature.sign;

/** A page size in pixels at a resolution in dots per inch. */
public class Dimension {

    private final int resolution;
    private final int width;
    private final int height;

    public Dimension(int resolution, int width, int height) {
        this.resolution = resolution;
        this.width = width;
        this.height = height;
    }

    public int getResolution() {
        return resolution;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
