/*
 * Exercises WindowsSignApplet directly, with a Window as its page. It covers device search,
 * signing where the pad signs the final hash, the Ok button's two meanings, stopping while the
 * image loop holds the applet, document viewing and pad removal. The ordered tests share one
 * applet and one window, and each writes its own pad script. The script's screen= entry names the
 * folder where the pad's screen images appear.
 */
package com.dallavo.frigg.signapplet.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallavo.frigg.signapplet.Window;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** WindowsSignApplet's jobs through its public methods, against the stand-in of the pad maker's SDK. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowsSignAppletTest {

    /**
     * A folder beside the pad input file; viewsTheDocumentFromTheWindow reads view-1.png from it.
     */
    static final Path SCREEN = Window.PAD_INPUT.resolveSibling("windows-screen");
    static final String PAD = "[pad]\nserial=SO-0012\nproduct=0x0C01\nscreen=" + SCREEN + "\n";
    static final Window window = new Window();
    static WindowsSignApplet applet;

    @BeforeAll
    static void start() throws Exception {
        Window.pad(PAD + "[sign]\nstroke 20,30 60,90 120,40\n");
        applet = new WindowsSignApplet(window);
        applet.init();
        applet.start(window);
        // The loaded callback must arrive within 100 ms of start.
        window.await("onStaticAppletLoaded", 100);
    }

    @AfterAll
    static void destroy() {
        applet.stop(false);
        applet.destroy(false);
    }

    @Test
    @Order(1)
    void findsThePad() {
        assertEquals(1, applet.executeDeviceSearch());
        assertEquals(1, applet.getDeviceCount());
        assertEquals("SO-0012", applet.getDeviceSerial());
        assertEquals("Signature pad G12", applet.getDevice());
    }

    @Test
    @Order(2)
    void signsAndHasThePadSignTheFinalHash() throws Exception {
        // The same values that OlderSocketTest sends as x, y, width, height, resolution, page,
        // session and signature timeout, here 300.
        applet.startSigning(100, 300, 200, 100, 72, 0, "s1", 300);
        window.await("onStaticAppletCaptureStarted", 2000);
        Object[] finished = window.await("onStaticAppletSignatureFinished", 5000);
        // Index 0 is the callback name, so the arguments start at index 1.
        assertEquals(List.of(3, "s1"), List.of(finished[1], finished[2]));

        BufferedImage image = Window.png(applet.getSignatureImage(400, 215, true));
        assertEquals(400, image.getWidth());
        // Inside the stroke the pixel has some alpha; far from it, at (300, 200), the alpha is 0.
        assertTrue(0 < image.getRGB(30, 45) >>> 24);
        assertEquals(0, image.getRGB(300, 200) >>> 24);
        byte[] bioData = Base64.getMimeDecoder().decode(applet.getBioData());
        // The decoded bio data must be 2 * 48 = 96 bytes.
        assertEquals(2 * 48, bioData.length);
        assertEquals(256, Base64.getMimeDecoder().decode(applet.getEncryptedAesKey(new byte[32])).length);

        byte[] hash = new byte[32];
        Arrays.fill(hash, (byte) 3);
        applet.setFinalDocHash(hash);
        byte[] signed = (byte[]) window.await("onStaticAppletSignedFinalDocHash", 2000)[1];
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(applet.getDeviceCertificate())));
        // NONEwithRSA hashes nothing, so the verifier is fed the fixed prefix bytes and then the
        // hash. The signature must cover exactly that concatenation.
        Signature rsa = Signature.getInstance("NONEwithRSA");
        rsa.initVerify(certificate.getPublicKey());
        rsa.update(new byte[]{0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02,
            0x01, 0x05, 0x00, 0x04, 0x20});
        rsa.update(hash);
        assertTrue(rsa.verify(signed));
        assertEquals(Base64.getEncoder().encodeToString(signed), applet.getSignedFinalDocHash().replaceAll("\\s", ""));
        assertTrue(new String(Base64.getMimeDecoder().decode(applet.getNotaryInfo())).startsWith("serial=SO-0012"));
    }

    @Test
    @Order(3)
    void okRepeatsBeforeTheFirstStrokeAndFinishesAfterIt() throws Exception {
        // Ok pressed before any stroke asks for a repeat; the same button pressed after the stroke
        // finishes the signature, here with timeout 0.
        Window.pad(PAD + "[sign]\nbutton Ok\nstroke 20,30 60,90\nbutton Ok\n");
        applet.startSigning(100, 300, 200, 100, 72, 0, "s2", 0);
        window.await("onStaticAppletSignatureRepeat", 2000);
        window.await("onStaticAppletSignatureFinished", 3000);

        Window.pad(PAD + "[sign]\nstroke 20,30 60,90\n");
        applet.startSigning(100, 300, 200, 100, 72, 0, "s3", 3000);
        window.await("onStaticAppletCaptureStarted", 2000);
        // The image loop, which takes the applet each round, waits for it when stopSigning comes.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            // Holding the applet's monitor for 250 ms makes the image loop block on it before
            // stopSigning runs inside the same lock. The preemptive five-second limit fails the
            // test if the two deadlock.
            synchronized (applet) {
                Thread.sleep(250);
                applet.stopSigning(true);
            }
        });
        // A stopped capture must not report a finished signature within a second.
        assertFalse(window.comes("onStaticAppletSignatureFinished", 1000));
    }

    @Test
    @Order(4)
    void viewsTheDocumentFromTheWindow() throws Exception {
        Window.pad(PAD + "[view]\nbutton Next\n");
        applet.startViewing(2, 200);
        // subList(1, 3) keeps the first two arguments, and both must be 1.
        assertEquals(List.of(1, 1), Arrays.asList(window.await("onStaticAppletGetImage", 2000)).subList(1, 3));
        // Waits up to 100 × 100 ms = 10 s for the screen folder, then another half second for the
        // images to be written.
        for (int k = 0; k < 100 && !Files.exists(SCREEN); k++) Thread.sleep(100);
        Thread.sleep(500);
        try (var files = Files.list(SCREEN)) {
            BufferedImage first = ImageIO.read(files.filter(f -> f.toString().endsWith("view-1.png")).findFirst().orElseThrow().toFile());
            // Window's page has a red band over rows 0 to 99 and is white below, so (400, 50) is
            // red and (400, 300) is white.
            assertEquals(0xff0000, first.getRGB(400, 50) & 0xffffff);
            assertEquals(0xffffff, first.getRGB(400, 300) & 0xffffff);
        }
        // One more image request is taken without checking it. After Next, the request awaited
        // next must name page 2.
        window.await("onStaticAppletGetImage", 1000);
        assertEquals(List.of(2, 1), Arrays.asList(window.await("onStaticAppletGetImage", 5000)).subList(1, 3));
    }

    @Test
    @Order(5)
    void tellsTheWindowWhenThePadIsPulledOut() throws Exception {
        Window.pad(PAD + "[sign]\nstroke 20,30 60,90\nunplug\n");
        applet.startSigning(100, 300, 200, 100, 72, 0, "s4", 3000);
        assertEquals("DISCONNECT", window.await("onStaticAppletError", 4000)[1]);
        // After the unplug, the pad is no longer counted.
        assertEquals(0, applet.getDeviceCount());
        // no bio data of an earlier signature
        assertEquals("", applet.getBioData());
    }
}
