/*
 * Checks two behaviours that both sign applets share: how createAlpha makes white pixels
 * transparent, and that init keeps whatever security manager the host installed.
 */
package com.dallavo.frigg.signapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dallavo.frigg.signapplet.maclinux.MacLinuxSignapplet;
import com.dallavo.frigg.signapplet.windows.WindowsSignApplet;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.security.Permission;

import org.junit.jupiter.api.Test;

class AbstractSignAppletTest {

    @Test
    void createAlphaGivesWhitePixelsTheAlpha() {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, Color.WHITE.getRGB());
        image.setRGB(1, 0, Color.BLUE.getRGB());
        // createAlpha needs no page window, so the applet is built with null.
        AbstractSignApplet applet = new MacLinuxSignapplet(null);
        BufferedImage alpha = applet.createAlpha(image, 0);
        // The unsigned shift leaves only the alpha byte: white became fully transparent, while
        // blue kept its opaque colour.
        assertEquals(0, alpha.getRGB(0, 0) >>> 24);
        assertEquals(Color.BLUE.getRGB(), alpha.getRGB(1, 0));
        // Alpha 0x80 over white gives 0x80ffffff. An alpha of 256, which does not fit in one byte,
        // gives null, and so does a null image.
        assertEquals(0x80ffffff, applet.createAlpha(image, 0x80).getRGB(0, 0));
        assertNull(applet.createAlpha(image, 256));
        assertNull(applet.createAlpha(null, 0));
    }

    @Test
    @SuppressWarnings("removal")
    void initLeavesTheHostsSecurityManager() {
        // This manager permits every check, so init runs under it and the finally block can still
        // reset it to null.
        SecurityManager host = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }
        };
        System.setSecurityManager(host);
        AbstractSignApplet[] applets = {new MacLinuxSignapplet(null), new WindowsSignApplet(null)};
        try {
            for (AbstractSignApplet applet : applets) applet.init();
            assertSame(host, System.getSecurityManager());
        } finally {
            System.setSecurityManager(null);
            for (AbstractSignApplet applet : applets) applet.destroy(false);
        }
    }
}
