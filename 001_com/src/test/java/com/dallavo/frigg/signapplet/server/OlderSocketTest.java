/*
 * Runs the sign server as a separate process on the GREY pad script and drives it as a page over
 * its WebSocket. It covers device search, signing with and without the pad's hash dialog, pad
 * removal and restart. The tests share the static server and page and run in the order of their
 * Order values. The last test ends the server, and each test relies on the page having been
 * started.
 */
package com.dallavo.frigg.signapplet.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The older socket and MacLinuxSignapplet as SignServer hosts them: 001_com's classes ahead of
 * 002_server's, on the stand-in hidapi pad.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OlderSocketTest {

    /**
     * A pad section with a serial and a product id, then a sign section with one stroke of three
     * points.
     */
    static final String GREY = "[pad]\nserial=SO-0101\nproduct=0x0501\n[sign]\nstroke 20,30 60,90 120,40\n";
    static final byte[] DOCUMENT = "the document".getBytes();
    static Process server;
    static Page page;

    @BeforeAll
    static void start() throws Exception {
        Page.pad(GREY);
        // No settings folders are passed. The child gets this JVM's jna.library.path, so JNA there
        // loads native libraries from the same place.
        server = Page.startServer(Page.PAD_INPUT, List.of(), "-Djna.library.path=" + System.getProperty("jna.library.path"));
        page = Page.overWebSocket().started(GREY);
    }

    @AfterAll
    static void stop() {
        // Also ends the server if a test fails before the restart test has done so.
        server.destroy();
    }

    /**
     * The signature field's place and size on page 0 at 72 dpi, session s1, and the given
     * signatureTimeout: 500 ms in the tests that expect capture to end on its own, a minute when
     * the pad's Ok button should end it.
     */
    static JSONObject signing(int signatureTimeout) {
        return new JSONObject().put("x", 100).put("y", 300).put("width", 200).put("height", 100).put("resolution", 72)
                .put("page", 0).put("signSession", "s1").put("signatureTimeout", signatureTimeout);
    }

    /**
     * Turns bytes into the text of a JSON array under the key darray, so {1, 2} becomes "[1,2]".
     */
    static JSONObject darray(byte[] bytes) {
        return new JSONObject().put("darray", new JSONArray(bytes).toString());
    }

    /**
     * Takes the next onStaticAppletSignedFinalDocHash and narrows each number of value0 to a byte,
     * so 200 becomes -56.
     */
    static byte[] signedHash() throws InterruptedException {
        JSONArray signed = page.await("onStaticAppletSignedFinalDocHash").getJSONObject("data").getJSONArray("value0");
        byte[] signature = new byte[signed.length()];
        for (int k = 0; k < signature.length; k++) signature[k] = (byte) signed.getInt(k);
        return signature;
    }

    static X509Certificate certificate(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
    }

    static JSONArray preliminaryData(boolean withHashDialog) throws InterruptedException {
        return (JSONArray) page.send("getPreliminaryData",
                new JSONObject().put("width", 100).put("height", 50).put("withAlpha", true).put("withHashDialog", withHashDialog));
    }

    @Test
    @Order(1)
    void answersFromItsApplet() throws Exception {
        assertTrue(Page.get("/deviceInfo").contains("serial=SO-0101"));
        assertEquals(1, page.send("executeDeviceSearch"));
        assertEquals(1, page.send("getDeviceCount"));
        assertEquals("Signature pad G5", page.send("getDevice"));
        assertEquals("SO-0101", page.send("getDeviceSerial"));
        assertEquals("1.1.0", page.send("getVersion"));
    }

    @Test
    @Order(2)
    void signsAndHasTheFinalHashSignedWithAndWithoutTheHashDialog() throws Exception {
        page.send("startSigning", signing(500));
        page.await("onStaticAppletCaptureStarted");
        page.await("onStaticAppletSignatureFinished");
        BufferedImage image = SignSocketTest.png(page.send("getSignatureImage",
                new JSONObject().put("width", 500).put("height", 300).put("withAlpha", true)));
        assertTrue(SignSocketTest.inked(image, 75, 135));
        // Pixels away from the stroke come out fully transparent because withAlpha is true.
        assertEquals(0, image.getRGB(400, 250) >>> 24);
        assertEquals(256, Base64.getMimeDecoder().decode((String) page.send("getEncryptedAesKey", darray(new byte[32]))).length);

        // Without the hash dialog the applet signs in software, under a certificate of its own.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(DOCUMENT);
        JSONArray data = preliminaryData(false);
        // Element 0 decodes to 3 * 24 = 72 bytes, element 1 is the certificate and element 5 is
        // the pad serial.
        assertEquals(3 * 24, Base64.getMimeDecoder().decode(data.getString(0)).length);
        X509Certificate software = certificate(data.getString(1));
        assertTrue(software.getSubjectX500Principal().getName().contains("Pad S/N SO-0101"));
        assertEquals("SO-0101", data.getString(5));
        page.send("setFinalDocHash", darray(hash));
        byte[] signed = signedHash();
        assertTrue(SignSocketTest.verifies(software, hash, signed));
        // The returned base64 may contain line breaks, so whitespace is dropped before comparing.
        assertEquals(Base64.getEncoder().encodeToString(signed), ((String) page.send("getSignedFinalDocHash")).replaceAll("\\s", ""));

        // With it, the pad shows the hash, and signs on Ok under its own certificate.
        X509Certificate padCertificate = certificate(preliminaryData(true).getString(1));
        assertTrue(padCertificate.getSubjectX500Principal().getName().contains("Signature pad SO-0101"));
        // With Repeat pressed on the hash screen, the applet reports onStaticAppletSignatureRepeat
        // for this hash.
        Page.pad(GREY + "[hash]\nbutton Repeat\n");
        page.send("setFinalDocHash", darray(hash));
        page.await("onStaticAppletSignatureRepeat");
        Page.pad(GREY + "[hash]\nbutton Ok\n");
        page.send("setFinalDocHash", darray(hash));
        signed = signedHash();
        // RSASSA-PSS with SHA-256, MGF1 over SHA-256, a 32-byte salt and trailer 1. Because this
        // verifier hashes its input, feeding it DOCUMENT itself checks that the pad signed the
        // SHA-256 hash sent to it.
        Signature pss = Signature.getInstance("RSASSA-PSS");
        pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        pss.initVerify(padCertificate.getPublicKey());
        pss.update(DOCUMENT);
        assertTrue(pss.verify(signed));
        assertEquals(Base64.getEncoder().encodeToString(signed), ((String) page.send("getSignedFinalDocHash")).replaceAll("\\s", ""));
    }

    @Test
    @Order(3)
    void aNewerGenerationPadFinishesAndConfirmsWithItsButtons() throws Exception {
        // A pad with another serial and product id, whose script ends both the signature and the
        // hash screen with Ok. started writes the script, restarts the page and searches for
        // devices again.
        page.started("[pad]\nserial=SO-0102\nproduct=0x0CE1\n[sign]\nstroke 20,30 60,90\nbutton Ok\n[hash]\nbutton Ok\n");
        page.send("startSigning", signing(60000));
        page.await("onStaticAppletCaptureStarted");
        page.await("onStaticAppletSignatureFinished");
        preliminaryData(true);
        page.send("setFinalDocHash", darray(new byte[32]));
        assertEquals(256, signedHash().length);
    }

    @Test
    @Order(4)
    void tellsThePageWhenThePadIsPulledOut() throws Exception {
        // The script unplugs the pad after the stroke, while capture is running.
        page.started(GREY + "unplug\n");
        page.send("startSigning", signing(500));
        page.await("onStaticAppletCaptureStarted");
        assertEquals("DISCONNECT", page.await("onStaticAppletError").getJSONObject("data").getString("value0"));
    }

    @Test
    @Order(5)
    void restartEndsTheServerWithStatusOne() throws Exception {
        // Posted without waiting for a response, since the server is expected to exit; waitFor
        // allows ten seconds.
        page.post("restart", "restart", new JSONObject());
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        assertEquals(1, server.exitValue());
    }
}
