/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses.
 */
package org.jopensignature.sign;

/** A rectangle in pixels at a resolution in dots per inch. */
public class Rectangle {

    private final double resolution;
    private final double x;
    private final double y;
    private final double width;
    private final double height;

    public Rectangle(double resolution, double x, double y, double width, double height) {
        this.resolution = resolution;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getResolution() {
        return resolution;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
