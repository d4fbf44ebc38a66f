/*
 * Starts the server program in a process of its own, with a pad input file and a settings folder
 * that holds a freshly generated PKCS12 key and its password file. The tests then talk to it over
 * HTTP and the WebSocket. They share the process and the key certificate, and the Order
 * annotations fix their sequence because the third test shuts the server down.
 */
package com.dallavo.frigg.signapplet.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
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
 * The server program as README.md starts it, in a process of its own, on the default port, with a
 * signKey.p12 setting and its signKey.password.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignServerTest {

    /**
     * Both are set once in start and read by every test.
     */
    static Process server;
    static X509Certificate signKey;

    @BeforeAll
    static void start() throws Exception {
        // The pad script is written next to the pad input file: a grey pad, two strokes, and an Ok
        // press on the hash dialog.
        Path input = Page.PAD_INPUT.resolveSibling("server-pad-input.txt");
        Files.writeString(input, SignSocketTest.GREY + SignSocketTest.STROKES + "[hash]\nbutton Ok\n");
        Path settings = Files.createDirectories(input.resolveSibling("sign-key"));
        Path file = settings.resolve("signKey.p12");
        // The old store is removed so that keytool creates a new one rather than opening one left
        // by an earlier run under a different password.
        Files.deleteIfExists(file);
        // nanoTime makes the password differ from one run to the next.
        String password = "office-" + System.nanoTime();
        Files.writeString(settings.resolve("signKey.password"), password + "\n");
        // keytool comes from the running JDK, and waitFor makes sure the store exists before it is
        // loaded below.
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", password, "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=Configured signer").inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        // keytool writes a single entry, so the first alias is the key's.
        signKey = (X509Certificate) store.getCertificate(store.aliases().nextElement());
        // The settings folder is passed to the server, which is expected to sign with this key.
        server = Page.startServer(input, List.of(settings));
    }

    @AfterAll
    static void stop() {
        server.destroy();
    }

    @Test
    @Order(1)
    void servesItsEndpointsAndWebRoot() {
        assertEquals("2.0.0", Page.get("/version"));
        assertEquals("connector", new JSONObject(Page.get("/which")).getString("which"));
        assertTrue(Page.get("/deviceInfo").contains("serial=SO-0001"));
        assertTrue(Page.get("/").contains("/signsocket/"));
        // This check relies on a hosts entry that points the socket host at this machine.
        assertTrue(Page.get("/check").contains("alles OK"), "a hosts entry makes " + SignServer.SOCKET_HOST + " this machine");
    }

    @Test
    @Order(2)
    void signsOverTheWebSocket() throws Exception {
        Page page = Page.overWebSocket();
        // A heartbeat shows that the socket is up before any call is made.
        page.await(m -> m.has("heartbeat"), 5000);

        page.send("start");
        page.await("onStaticAppletLoaded");
        assertEquals(1, page.send("executeDeviceSearch"));
        page.send("startSigning", SignSocketTest.signing(null));
        page.await("onStaticAppletCaptureStarted");
        JSONObject size = new JSONObject().put("width", 500).put("height", 300).put("withAlpha", false);
        Object image;
        // Requests the image again until the finish event arrives within 200 ms, so the last image
        // holds the whole signature.
        do {
            image = page.send("getSignatureImage", size);
        } while (!page.comes("onStaticAppletSignatureFinished", 200));
        assertTrue(SignSocketTest.inked(SignSocketTest.png(image), 75, 125));

        JSONArray data = (JSONArray) page.send("getPreliminaryData", size);
        // Entry 5 of the preliminary data is the serial, and entry 2 is an image 1000 pixels wide
        // for the requested width of 500.
        assertEquals(List.of("SO-0001", 1000), List.of(data.getString(5), SignSocketTest.png(data.getString(2)).getWidth()));
        // The certificate matches the one generated in start, which shows that the server took
        // signKey.p12 from the settings folder.
        assertArrayEquals(signKey.getEncoded(), Base64.getMimeDecoder().decode((String) page.send("getDeviceCertificate")));
        page.send("setFinalDocHash", new JSONObject().put("darray", new JSONArray(new byte[32])));
        JSONArray signed = page.await("onStaticAppletSignedFinalDocHash").getJSONObject("data").getJSONArray("value0");
        byte[] signature = new byte[signed.length()];
        // The signed bytes arrive as JSON ints and are narrowed back to bytes.
        for (int k = 0; k < signature.length; k++) signature[k] = (byte) signed.getInt(k);
        assertTrue(SignSocketTest.verifies(signKey, new byte[32], signature));

        page.post("restart", "restart", new JSONObject());
        // Restart closes the socket: the loop polls for up to 50 x 100 ms = 5 s.
        for (int k = 0; k < 50 && page.session.isOpen(); k++) Thread.sleep(100);
        assertFalse(page.session.isOpen());
    }

    @Test
    @Order(3)
    void shutsDown() throws Exception {
        // The process must exit by itself within 10 s, with code 0.
        assertEquals("shutting down...", Page.get("/shutdown"));
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, server.exitValue());
    }
}
