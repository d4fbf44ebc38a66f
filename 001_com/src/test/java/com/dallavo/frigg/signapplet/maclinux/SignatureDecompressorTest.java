package com.dallavo.frigg.signapplet.maclinux;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** The pad's bitmap: bytes of 8 pixels down a column, a band of 8 rows after another, RLE-compressed. */
class SignatureDecompressorTest {

    /** Whether the pixel at x, y was drawn: a 3 x 3 dot from there, whose middle is fully blue. */
    static boolean drawn(BufferedImage image, int x, int y) {
        return image.getRGB(x + 1, y + 1) == Color.BLUE.getRGB();
    }

    @Test
    void zeroRunsSkipBytesAndOtherBytesSetTheirBits() {
        BufferedImage image = new BufferedImage(10, 20, BufferedImage.TYPE_INT_ARGB);
        SignatureDecompressor decompressor = new SignatureDecompressor(8, 16, false);
        // A run of 3 zero bytes, then 0x81: the top and bottom pixels of column 3; then, from
        // byte 10, 0x02: the second row of the second band in column 2.
        assertTrue(decompressor.parseDataRLE(new byte[]{0, 3, (byte) 0x81}, 0, 3, image));
        assertTrue(decompressor.parseDataRLE(new byte[]{2}, 10, 1, image));
        assertTrue(drawn(image, 3, 0) && drawn(image, 3, 7) && drawn(image, 2, 9));
        assertFalse(drawn(image, 0, 0) || drawn(image, 3, 3));
        assertFalse(decompressor.parseDataRLE(new byte[]{(byte) 0x81}, 3, 1, image));
    }

    @Test
    void oddWidthsAreRoundedUpToEvenOnlyWithTheWorkaround() {
        BufferedImage rounded = new BufferedImage(10, 20, BufferedImage.TYPE_INT_ARGB);
        new SignatureDecompressor(5, 16, true).parseDataRLE(new byte[]{1}, 5, 1, rounded);
        assertTrue(drawn(rounded, 5, 0));
        BufferedImage odd = new BufferedImage(10, 20, BufferedImage.TYPE_INT_ARGB);
        new SignatureDecompressor(5, 16, false).parseDataRLE(new byte[]{1}, 5, 1, odd);
        assertTrue(drawn(odd, 0, 8));
    }
}
