package com.dallavo.frigg.signapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dallavo.frigg.signapplet.maclinux.MacLinuxSignapplet;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class AbstractSignAppletTest {

    @Test
    void createAlphaGivesWhitePixelsTheAlpha() {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, Color.WHITE.getRGB());
        image.setRGB(1, 0, Color.BLUE.getRGB());
        AbstractSignApplet applet = new MacLinuxSignapplet(null);
        BufferedImage alpha = applet.createAlpha(image, 0);
        assertEquals(0, alpha.getRGB(0, 0) >>> 24);
        assertEquals(Color.BLUE.getRGB(), alpha.getRGB(1, 0));
        assertEquals(0x80ffffff, applet.createAlpha(image, 0x80).getRGB(0, 0));
        assertNull(applet.createAlpha(image, 256));
        assertNull(applet.createAlpha(null, 0));
    }
}
