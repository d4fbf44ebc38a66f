/*
 * Measures text in the Open Sans font through the graphics of a 1x1 offscreen image and finds a
 * font size at which a block of lines fits a field. Lines are measured one by one and stacked with
 * a fixed line step into one bounding rectangle. findFittingFontSize retries one point smaller
 * until that rectangle fits or the size reaches minSize.
 */
package com.dallavo.frigg.signapplet.server;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

class TextFitter {
  
    static Font openSans = SignResource.getOpenSansFont().get();
    
    /**
     * The image exists only to supply a Graphics2D for font metrics.
     */
    final BufferedImage bufferedImage = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
    final Graphics2D g = bufferedImage.createGraphics();

    static final float minSize = 6f;

    Rectangle2D bounds(String line, float fontSize) {
        return getFontMetrics(fontSize).getStringBounds(line, g);
    }

    List<Rectangle2D> bounds(List<String> words, float fontSize) {
        var wordBounds = new ArrayList<Rectangle2D>();
        for (var line: words) { 
            Rectangle2D next = getFontMetrics(fontSize).getStringBounds(line, g);
            wordBounds.add(next);
        }

        return wordBounds;
    }


    private FontMetrics getFontMetrics(float fontSize) {
        return g.getFontMetrics(openSans.deriveFont(fontSize));
    }

    /**
     * Compares sizes only; the positions of the rectangles are ignored.
     */
    static boolean fits(Rectangle2D a, Rectangle2D b) {
        return b.getWidth() <= a.getWidth() && b.getHeight() <= a.getHeight();
    }

    static boolean fits(int width, int height, Rectangle2D b) {
        return b.getWidth() <= width && b.getHeight() <= height;
    }
    
    /**
     * Width spans the widest line; height is lines times lineStep, less the topmost (negative) y.
     * For example, two lines, step 20 and top -15 give a height of 55. An empty list gives 0 by 0.
     */
    Rectangle2D addLineBounds(List<Rectangle2D> lineBounds, float lineStep) {
        double top = 0;
        double left = 0;
        double right = 0;
        double bottom = 0;

        for (Rectangle2D b: lineBounds) {
            // every line adds one line step to the height
            top = Math.min(top, b.getY());
            left = Math.min(left, b.getX());

            right = Math.max(right, b.getX() + b.getWidth());
            bottom += lineStep;
        }

        return new Rectangle((int)left, (int)top, (int)Math.ceil(right - left),  (int)Math.ceil(bottom - top));
    }

    Rectangle2D lineBounds(List<String> lines, float fontSize) {
      return lineBounds(lines, getFontMetrics(fontSize).getHeight(), fontSize);
    }

    private Rectangle2D lineBounds(List<String> lines, float lineStep, float fontSize) {
      List<Rectangle2D> bounds = bounds(lines, fontSize);
      Rectangle2D sumBound = addLineBounds(bounds, lineStep);
      return sumBound;
    }    

    float findFittingFontSize(Rectangle2D field, List<String> lines, float fontSize) {
        return findFittingFontSize(field, lines, getFontMetrics(fontSize).getHeight(), fontSize);
    }

    /**
     * Each retry uses the smaller size's metric height as its line step. Starting at 6.5 with no
     * fit, it tries 5.5 and returns that, so a result can fall below minSize by under one point.
     */
    float findFittingFontSize(Rectangle2D field, List<String> lines, float lineStep, float fontSize) {
        Rectangle2D sumBound = lineBounds(lines, lineStep, fontSize);
        var fits = fits(field, sumBound);
        return fits ? fontSize : 
          minSize < fontSize ? findFittingFontSize(field, lines, getFontMetrics(fontSize - 1).getHeight(), fontSize - 1)
          : fontSize;
    }

    static Font derived(float fontSize) {
        return openSans.deriveFont(fontSize);
    }

}
