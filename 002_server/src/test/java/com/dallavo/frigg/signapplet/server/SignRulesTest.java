/*
 * Checks the small rules the server jobs build on, each through a static helper called directly:
 * zoom levels for a page on a display, text lines from the page's Eso XML, a wait that a notify
 * ends, and settings read from a features text. The tests share no state, so they can run in any
 * order.
 */
package com.dallavo.frigg.signapplet.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import com.so.net.DeviceApi;

import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on. */
class SignRulesTest {

    /**
     * Runs calculateLevels for a page placed at the origin and turns each level into its name plus
     * its factor to three decimals, so a level reads like "FitPage 0.600".
     */
    static List<String> levels(int displayWidth, int displayHeight, double pageWidth, double pageHeight) {
        return SignSession.DocViewCalculation.calculateLevels(new DeviceApi.Device.Display.Size(displayWidth, displayHeight),
                new Rectangle2D.Double(0, 0, pageWidth, pageHeight), 2).stream()
                .map(l -> l.level + String.format(" %.3f", l.factor)).collect(Collectors.toList());
    }

    @Test
    void zoomLevelsSpreadIntermediatesBetweenFitAndMaximum() {
        // Display 800 x 480, page 600 x 800: fit page is min(800/600, 480/800) = 0.600 and fit
        // width is 800/600 = 1.333. One intermediate sits midway in each gap: (0.600 + 1.333) / 2
        // = 0.967 and (1.333 + 2.000) / 2 = 1.667.
        assertEquals(List.of("FitPage 0.600", "Intermediate 0.967", "FitWidth 1.333", "Intermediate 1.667", "Maximum 2.000"),
                levels(800, 480, 600, 800));
        // A wide page: fit height beats fit width, so no FitWidth level is offered, and the
        // intermediates fall where the span is wider.
        assertEquals(List.of("FitPage 1.000", "FitHeight 1.600", "Intermediate 1.867", "Intermediate 2.133", "Maximum 2.400"),
                levels(800, 480, 800, 300));
    }

    /**
     * The lines come from every Text element, inside Signer or directly under Eso, in document
     * order, joined by <br>.
     */
    @Test
    void esoXmlGivesTheTextLines() {
        assertEquals(Optional.of("Max Muster<br>Berlin"),
                SignSocket.parseEsoXml("<Eso><Signer><Text>Max Muster</Text></Signer><Text>Berlin</Text></Eso>"));
        // XML without any Text element gives no lines at all rather than an empty string.
        assertEquals(Optional.empty(), SignSocket.parseEsoXml("<Eso><Name>Max</Name></Eso>"));
        // The literal word null, blank input and an unclosed element all give empty instead of
        // throwing.
        assertEquals(Optional.empty(), SignSocket.parseEsoXml("null"));
        assertEquals(Optional.empty(), SignSocket.parseEsoXml(" "));
        assertEquals(Optional.empty(), SignSocket.parseEsoXml("<Eso><Text>"));
        // The external entity reference adds nothing to the text: only the literal "a" before it
        // comes back.
        String entity = "<!DOCTYPE Eso [<!ENTITY e SYSTEM \"file:///etc/hostname\">]><Eso><Text>a&e;</Text></Eso>";
        assertEquals(Optional.of("a"), SignSocket.parseEsoXml(entity));
    }

    @Test
    void aNotifyFromAnotherThreadBeforeTheWaitStillEndsIt() {
        // The callback starts a thread that notifies and then sleeps 200 ms, so the notify will
        // likely come before the wait begins. Returning well before the 3000 ms timeout shows that
        // such an early notify is kept and still ends the wait.
        long start = System.currentTimeMillis();
        Effect.waitForCallback(obj -> {
            new Thread(() -> Effect.notifyWaitObject(obj)).start();
            Effect.sleep(200);
        }, 3000);
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    void featuresAreReadLineByLine() {
        // Lines end in CRLF or LF, may start with a space and may have spaces around the equals
        // sign. managerPort appears twice, and the first value, 8080, is the one expected.
        String features = "getEsoXml\r\n managerPort = 8080\nmanagerPort=9\nmanagerAddress = https://localhost:4000\n";
        assertEquals(Optional.of(8080), SignResource.getIntFeature(SignResource.managerPortPattern, features));
        assertEquals(Optional.of("https://localhost:4000"), SignResource.getTextFeature("managerAddress", features));
        // A value with a space inside is not taken, and a value that is not a number gives no int.
        assertEquals(Optional.empty(), SignResource.getTextFeature("managerAddress", "managerAddress = two words"));
        assertEquals(Optional.empty(), SignResource.getIntFeature("port", "port = none"));
        // The test class path's features resource names getEsoXml alone.
        assertTrue(SignResource.getEsoXml());
        assertFalse(SignResource.skipButtonControl());
        assertEquals(Optional.empty(), SignResource.managerAddress());
    }
}
