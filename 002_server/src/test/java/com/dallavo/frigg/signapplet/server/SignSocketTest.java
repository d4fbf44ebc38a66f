/*
 * Drives a real SignSocket through the Page helper against a pad that plays a script of sections
 * such as [pad], [sign], [hash] and [view]. It checks the answers and events the page receives.
 * Shared constants build those scripts, and static helpers decode images, test pixels, find screen
 * files and verify signatures. The helpers are reused by SignServerTest.
 */
package com.dallavo.frigg.signapplet.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.time.Duration;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The socket's jobs, each through a page on a real SignSocket and the stand-in pad. */
class SignSocketTest {

    /**
     * The colour pad writes its screens here as PNG files, because COLOUR names this folder.
     */
    static final Path SCREEN = Page.PAD_INPUT.resolveSibling("screen");
    static final String GREY = "[pad]\nserial=SO-0001\nproduct=0x0501\n";
    static final String COLOUR = "[pad]\nserial=SO-0002\nproduct=0x0C01\nscreen=" + SCREEN + "\n";
    /**
     * Two strokes: the first runs through 60,90, which later ink checks look for.
     */
    static final String STROKES = "[sign]\nstroke 20,30 60,90 120,40\nstroke 200,200 220,210\n";

    /**
     * A 200 x 100 signing field at 100,300 and 72 dpi, with session s1. putOpt leaves config out
     * when it is null.
     */
    static JSONObject signing(Object config) {
        return new JSONObject().put("x", 100).put("y", 300).put("width", 200).put("height", 100)
                .put("resolution", 72).put("signatureTimeout", 200).put("signSession", "s1").putOpt("config", config);
    }

    static BufferedImage png(Object base64) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode((String) base64)));
    }

    /** Whether dark, opaque ink lies within two pixels of x, y. */
    static boolean inked(BufferedImage image, int x, int y) {
        // Scans a 5 x 5 window around x, y. A point closer than two pixels to the image edge makes
        // getRGB throw.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int p = image.getRGB(x + dx, y + dy);
                // Alpha above 128 and red below 100 count as dark, opaque ink.
                if (128 < p >>> 24 && ((p >> 16) & 0xff) < 100) return true;
            }
        }
        return false;
    }

    @Test
    void heartbeatEndsWithoutASession() {
        // With no session, run must return within 2 s and send nothing at all.
        SignSocket socket = SignSocket.of();
        List<JSONObject> sent = new java.util.ArrayList<>();
        socket.setSend(m -> {
            sent.add(m);
            return java.util.concurrent.CompletableFuture.completedFuture(null);
        });
        assertTimeoutPreemptively(Duration.ofSeconds(2), socket::run);
        assertEquals(List.of(), sent);
    }

    @Test
    void answersWhatThePadIs() throws Exception {
        Page page = Page.onSocket().started(GREY);
        assertEquals(1, page.send("getDeviceCount"));
        assertEquals("Signature pad G5 SO-0001", page.send("getDevice"));
        assertEquals("SO-0001", page.send("getDeviceSerial"));
        assertEquals(true, page.send("getDeviceOpened"));
        assertEquals("SO-0001", ((JSONObject) page.send("getDeviceInfo")).getString("serial"));
        assertEquals("2.0.0", page.send("getVersion"));
        assertEquals("ok", page.send("keepAlive"));
        // A handler that fails tells the page, which would otherwise wait for its answer.
        page.post("getPreliminaryData", "none", new JSONObject().put("width", 0).put("height", 0).put("withAlpha", true));
        page.await("onStaticAppletError");

        // With the pad input gone, a restart and a new search find 0 pads.
        Files.delete(Page.PAD_INPUT);
        page.send("start");
        assertEquals(0, page.send("executeDeviceSearch"));
        assertEquals(0, page.send("getDeviceCount"));
    }

    @Test
    void olderPageSignsAndPullsTheImage() throws Exception {
        Page page = Page.onSocket().started(GREY + STROKES);
        // With esoXml set, the page answers the socket's request for the Eso XML.
        page.esoXml = "<Eso><Text>Max Muster</Text></Eso>";
        JSONObject size = new JSONObject().put("width", 500).put("height", 300).put("withAlpha", false);
        assertEquals("ok", page.send("startSigning", signing(null)));
        page.await("onStaticAppletGetEsoXml");
        // value1 of the capture event carries the session id from the signing request.
        assertEquals("s1", page.await("onStaticAppletCaptureStarted").getJSONObject("data").getString("value1"));
        Object image;
        do {
            image = page.send("getSignatureImage", size);
        } while (!page.comes("onStaticAppletSignatureFinished", 200));

        BufferedImage png = png(image);
        // The image is 1000 pixels wide for the requested 500. Since withAlpha is false, the point
        // far from the strokes is opaque white.
        assertEquals(1000, png.getWidth());
        assertTrue(inked(png, 75, 125));
        assertEquals(0xffffffff, png.getRGB(900, 50));
    }

    @Test
    void newerPageGetsTheImageAndButtonsPushed() throws Exception {
        // The socket handles messages on threads of their own: the button stream is asked for well
        // before signing starts, so that it is set when the first button comes.
        Page page = Page.onSocket();
        page.post("getButtonEvents", "buttons", new JSONObject());
        page.started(GREY + "[sign]\nbutton Repeat\nstroke 20,30 60,90 120,40\nbutton Ok\n");
        // The interval is 0 and the timeout is 0, so only the pad's Ok button ends the capture.
        JSONObject config = new JSONObject().put("signatureImageIntervalMillis", 0);
        page.send("startSigning", signing(config).put("signatureTimeout", 0));
        page.post("getSignatureImage", "image", new JSONObject().put("width", 400).put("height", 215));

        page.await("onStaticAppletSignatureRepeat");
        page.await("onStaticAppletSignatureFinished");
        // Every image answer reuses the messageId "image", so more than one of them means the
        // images came as a stream.
        List<JSONObject> images = page.received.stream().filter(m -> "image".equals(m.optString("messageId")))
                .collect(Collectors.toList());
        assertTrue(1 < images.size());
        BufferedImage last = png(images.get(images.size() - 1).getJSONObject("data").get("ret"));
        assertTrue(inked(last, 60, 90));
        // This request gives no withAlpha, and the point away from the ink comes back fully
        // transparent.
        assertEquals(0, last.getRGB(700, 50) >>> 24);
        List<String> kinds = page.received.stream().map(m -> m.getJSONObject("data").optJSONObject("ret"))
                .filter(r -> r != null && r.has("kind")).map(r -> r.getString("kind")).collect(Collectors.toList());
        assertEquals(List.of("Repeat", "Ok"), kinds);
    }

    @Test
    void finishesOnRequestAndStopsWithoutFinishing() throws Exception {
        Page page = Page.onSocket().started(GREY + STROKES);
        // With a timeout of 0, the capture does not finish on its own: the next 600 ms pass
        // without a finish event.
        page.send("startSigning", signing(new JSONObject()).put("signatureTimeout", 0));
        page.await("onStaticAppletCaptureStarted");
        Thread.sleep(300);
        assertFalse(page.comes("onStaticAppletSignatureFinished", 300));
        page.send("finishSigning");
        page.await("onStaticAppletSignatureFinished");

        page.send("startSigning", signing(new JSONObject()));
        page.await("onStaticAppletCaptureStarted");
        // stopSigning ends the capture without sending a finish event.
        page.send("stopSigning", new JSONObject().put("showManufacturerLogo", true));
        assertFalse(page.comes("onStaticAppletSignatureFinished", 800));
    }

    @Test
    void signsInsideTheDocumentWithTextLines() throws Exception {
        Page page = Page.onSocket().started(COLOUR + STROKES);
        JSONObject config = new JSONObject().put("signMode", "inDoc").put("textLines", new JSONArray(List.of("Max Muster")));
        page.send("startSigning", signing(config));
        // In document mode, the socket asks the page for an image with value0 1 and value1 2
        // before it finishes.
        JSONObject asked = page.await("onStaticAppletGetImage").getJSONObject("data");
        assertEquals(List.of(1, 2), List.of(asked.getInt("value0"), asked.getInt("value1")));
        page.await("onStaticAppletSignatureFinished");

        // Field 200 x 100 at 72 dpi on an 800 x 430 display of 0.2 mm pixels: 90 x 46 mm give
        // zoom 2.3, so the field lands as 460 x 230 with its bottom left 5 mm (25 pixels) in.
        BufferedImage background = ImageIO.read(latestScreen("sign-1-of-0"));
        assertEquals(800, background.getWidth());
        // Red border pixels at two points of the field, light grey just inside its corner, and
        // white at the opposite point.
        assertEquals(0xff0000, background.getRGB(25 + 230, 175) & 0xffffff);
        assertEquals(0xff0000, background.getRGB(25, 175 + 150) & 0xffffff);
        assertEquals(0xcccccc, background.getRGB(25 + 5, 175 + 5) & 0xffffff);
        assertEquals(0xffffff, background.getRGB(25 + 230, 175 + 150) & 0xffffff);
    }

    static File latestScreen(String what) throws Exception {
        // Returns the last match in name order, and throws if none matches. The try block closes
        // the directory stream.
        try (var files = Files.list(SCREEN)) {
            return files.filter(f -> f.toString().endsWith(what + ".png")).sorted().reduce((a, b) -> b).orElseThrow().toFile();
        }
    }

    @Test
    void viewsTheDocumentWithPagingAndZoom() throws Exception {
        // Two pages are viewed while the pad presses Next twice and then ZoomIn.
        Page page = Page.onSocket().started(COLOUR + "[view]\nbutton Next\nbutton Next\nbutton ZoomIn\n");
        page.send("startViewing", new JSONObject().put("pages", 2));
        // The showing event counts pages from 0, while image requests count from 1.
        assertEquals(0, page.await("onViewerPageShowing").getJSONObject("data").getInt("value0"));
        int width = ImageIO.read(latestScreen("view-1-of-2")).getWidth();
        // The pause lets the scripted buttons play out before the requests are counted.
        Thread.sleep(800);
        List<Integer> asked = page.received.stream().filter(m -> "onStaticAppletGetImage".equals(m.optString("type")))
                .map(m -> m.getJSONObject("data")).filter(d -> 2 == d.getInt("value1")).map(d -> d.getInt("value0"))
                .collect(Collectors.toList());
        // Page 1 is asked for once, then page 2 three times, one request for the start and one for
        // each of the three buttons.
        assertEquals(List.of(1, 2, 2, 2), asked);
        // After ZoomIn, page 2 is drawn wider than page 1 was.
        assertTrue(width < ImageIO.read(latestScreen("view-2-of-2")).getWidth());

        JSONArray bars = (JSONArray) page.send("getButtonConfigs");
        // On the last page, Prev is enabled, Next is disabled and StartSignature is hidden.
        assertEquals(true, config(bars, "DocView", "Prev").getBoolean("enabled"));
        assertEquals(false, config(bars, "DocView", "Next").getBoolean("enabled"));
        assertEquals(false, config(bars, "DocView", "StartSignature").getBoolean("visible"));
    }

    static JSONObject config(JSONArray bars, String mode, String kind) {
        // Returns the first config for the mode and kind, or throws if there is none.
        return Message.filterButtonConfigs(Message.equalsButtonPredicate(mode, kind), bars).findFirst().orElseThrow();
    }

    @Test
    void adoptedButtonConfigsWinOnlyInTheirFields() throws Exception {
        Page page = Page.onSocket().started(GREY + STROKES);
        // Only the visible field of Signature/Cancel is adopted.
        JSONArray adopted = new JSONArray().put(new JSONObject().put("mode", "Signature").put("kind", "Cancel").put("visible", false));
        page.send("setButtonConfigs", new JSONObject().put("buttonConfigs", adopted));
        page.send("startSigning", signing(new JSONObject()));

        JSONArray bars = (JSONArray) page.send("getButtonConfigs");
        // The adopted field wins but adds no enabled field, while defaults remain for other
        // buttons, such as Ok's enabled. DocSign Ok has no visible field.
        assertEquals(false, config(bars, "Signature", "Cancel").getBoolean("visible"));
        assertFalse(config(bars, "Signature", "Cancel").has("enabled"));
        assertEquals(true, config(bars, "Signature", "Ok").getBoolean("enabled"));
        assertFalse(config(bars, "DocSign", "Ok").has("visible"));
    }

    @Test
    void signsTheFinalHashWithAndWithoutTheHashDialog() throws Exception {
        Page page = Page.onSocket().started(GREY + STROKES + "[hash]\nbutton Repeat\n");
        page.send("startSigning", signing(new JSONObject()));
        page.await("onStaticAppletSignatureFinished");
        byte[] hash = new byte[32];
        Arrays.fill(hash, (byte) 7);
        JSONObject darray = new JSONObject().put("darray", new JSONArray(hash));
        // The encrypted key comes back as 256 bytes.
        assertEquals(256, Base64.getMimeDecoder().decode((String) page.send("getEncryptedAesKey", darray)).length);

        // The six entries are bio data, certificate, image, notary info, device name and serial.
        // Entries 0, 1 and 3 must equal the answers of their own calls.
        JSONArray data = (JSONArray) page.send("getPreliminaryData",
                new JSONObject().put("width", 100).put("height", 50).put("withAlpha", true));
        assertTrue(40 < Base64.getMimeDecoder().decode(data.getString(0)).length);
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data.getString(1))));
        assertTrue(certificate.getSubjectX500Principal().getName().contains("SO-0001"));
        BufferedImage image = png(data.getString(2));
        // The image is twice the requested width of 100. With withAlpha true, its corner is
        // transparent.
        assertEquals(100, image.getWidth() / 2);
        assertEquals(0, image.getRGB(0, 0) >>> 24);
        assertTrue(new String(Base64.getMimeDecoder().decode(data.getString(3))).startsWith("serial=SO-0001"));
        assertEquals(List.of("Signature pad G5 SO-0001", "SO-0001"), List.of(data.getString(4), data.getString(5)));
        assertEquals(List.of(data.getString(0), data.getString(1), data.getString(3)),
                List.of(page.send("getBioData"), page.send("getDeviceCertificate"), page.send("getNotaryInfo")));

        page.send("setFinalDocHash", darray);
        JSONArray signed = page.await("onStaticAppletSignedFinalDocHash").getJSONObject("data").getJSONArray("value0");
        byte[] signature = new byte[signed.length()];
        for (int k = 0; k < signature.length; k++) signature[k] = (byte) signed.getInt(k);
        assertTrue(verifies(certificate, hash, signature));
        assertEquals(Base64.getEncoder().encodeToString(signature),
                ((String) page.send("getSignedFinalDocHash")).replaceAll("\\s", ""));

        // With the hash dialog, the scripted Repeat press gives a repeat event and an empty signed
        // hash. After the pad script is rewritten to press Ok, the same hash gets signed.
        page.send("startSigning", signing(new JSONObject()).put("withHashDialog", true));
        page.await("onStaticAppletSignatureFinished");
        page.send("setFinalDocHash", darray);
        page.await("onStaticAppletSignatureRepeat");
        assertEquals("", page.send("getSignedFinalDocHash"));
        Page.pad(GREY + "[hash]\nbutton Ok\n");
        page.send("setFinalDocHash", darray);
        page.await("onStaticAppletSignedFinalDocHash");
    }

    static boolean verifies(X509Certificate certificate, byte[] hash, byte[] signature) throws Exception {
        // NONEwithRSA checks over exactly the bytes given, so the fixed prefix goes in ahead of
        // the hash.
        Signature rsa = Signature.getInstance("NONEwithRSA");
        rsa.initVerify(certificate.getPublicKey());
        rsa.update(new byte[]{0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02,
            0x01, 0x05, 0x00, 0x04, 0x20});
        rsa.update(hash);
        return rsa.verify(signature);
    }

    @Test
    void tellsThePageWhenThePadIsPulledOut() throws Exception {
        // The pad is unplugged mid-signature: the page gets a DISCONNECT error, and afterwards the
        // serial call answers with a message in place of a serial.
        Page page = Page.onSocket().started(GREY + "[sign]\nstroke 20,30 60,90\nunplug\n");
        page.send("startSigning", signing(new JSONObject()));
        assertEquals("DISCONNECT", page.await("onStaticAppletError").getJSONObject("data").getString("value0"));
        assertEquals("Could not get the serial number.", page.send("getDeviceSerial"));
    }
}
