package com.dallavo.frigg.signapplet.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The server program as README.md starts it, in a process of its own, on the default port. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignServerTest {

    static final String ROOT = "https://127.0.0.1:57357";
    static Process server;
    static SSLContext trust;

    @BeforeAll
    static void start() throws Exception {
        Path input = Page.PAD_INPUT.resolveSibling("server-pad-input.txt");
        Files.writeString(input, SignSocketTest.GREY + SignSocketTest.STROKES + "[hash]\nbutton Ok\n");
        String classPath = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(p -> !p.contains("test-classes")).collect(Collectors.joining(File.pathSeparator));
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath, SignServer.class.getName())
                .redirectErrorStream(true).redirectOutput(input.resolveSibling("server.log").toFile());
        builder.environment().put("PAD_INPUT", input.toString());
        server = builder.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = SignServer.class.getClassLoader().getResourceAsStream("signsocket_keystore")) {
            keyStore.load(in, "<keystore-password>".toCharArray());
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        trust = SSLContext.getInstance("TLS");
        trust.init(null, factory.getTrustManagers(), null);
        for (int k = 0; k < 100 && !get("/version").equals("2.0.0"); k++) Thread.sleep(200);
    }

    @AfterAll
    static void stop() {
        server.destroy();
    }

    static String get(String path) {
        try {
            return HttpClient.newBuilder().sslContext(trust).build()
                    .send(HttpRequest.newBuilder(URI.create(ROOT + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    @Order(1)
    void servesItsEndpointsAndWebRoot() {
        assertEquals("2.0.0", get("/version"));
        assertEquals("connector", new JSONObject(get("/which")).getString("which"));
        assertTrue(get("/deviceInfo").contains("serial=SO-0001"));
        assertTrue(get("/").contains("/signsocket/"));
        assertTrue(get("/check").contains("alles OK"), "a hosts entry makes " + SignServer.SOCKET_HOST + " this machine");
    }

    @Test
    @Order(2)
    void signsOverTheWebSocket() throws Exception {
        SslContextFactory.Client ssl = new SslContextFactory.Client();
        ssl.setSslContext(trust);
        WebSocketClient client = new WebSocketClient(ssl);
        client.start();
        Session[] session = {null};
        Page page = new Page(m -> session[0].getRemote().sendStringByFuture(m.toString()));
        WebSocketAdapter socket = new WebSocketAdapter() {
            @Override
            public void onWebSocketText(String message) {
                page.receive(message);
            }
        };
        session[0] = client.connect(socket, URI.create("wss://127.0.0.1:57357/signsocket/")).get(10, TimeUnit.SECONDS);
        page.await(m -> m.has("heartbeat"), 5000);

        page.send("start");
        page.await("onStaticAppletLoaded");
        assertEquals(1, page.send("executeDeviceSearch"));
        page.send("startSigning", SignSocketTest.signing(null));
        page.await("onStaticAppletCaptureStarted");
        JSONObject size = new JSONObject().put("width", 500).put("height", 300).put("withAlpha", false);
        Object image;
        do {
            image = page.send("getSignatureImage", size);
        } while (!page.comes("onStaticAppletSignatureFinished", 200));
        assertTrue(SignSocketTest.inked(SignSocketTest.png(image), 75, 125));

        JSONArray data = (JSONArray) page.send("getPreliminaryData", size);
        assertEquals(List.of("SO-0001", 1000), List.of(data.getString(5), SignSocketTest.png(data.getString(2)).getWidth()));
        page.send("setFinalDocHash", new JSONObject().put("darray", new JSONArray(new byte[32])));
        assertEquals(256, page.await("onStaticAppletSignedFinalDocHash").getJSONObject("data").getJSONArray("value0").length());

        page.post("restart", "restart", new JSONObject());
        for (int k = 0; k < 50 && socket.isConnected(); k++) Thread.sleep(100);
        assertTrue(socket.isNotConnected());
        client.stop();
    }

    @Test
    @Order(3)
    void shutsDown() throws Exception {
        assertEquals("shutting down...", get("/shutdown"));
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, server.exitValue());
    }
}
