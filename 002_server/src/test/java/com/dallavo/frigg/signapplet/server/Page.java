package com.dallavo.frigg.signapplet.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONObject;

/**
 * A web page of the sign server: it sends messages, keeps what it receives, and answers the
 * server's questions for page images and eSO XML.
 */
class Page {

    static final Path PAD_INPUT = Paths.get(System.getenv("PAD_INPUT"));

    final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final Consumer<JSONObject> out;
    volatile String esoXml = "null";
    Session session;

    Page(Consumer<JSONObject> out) {
        this.out = out;
    }

    /** A page on a real SignSocket, as the server joins them, without a network. */
    static Page onSocket() {
        SignSocket socket = SignSocket.of();
        Page page = new Page(socket::onMessage);
        socket.setSend(message -> {
            page.receive(message.toString());
            return CompletableFuture.completedFuture(null);
        });
        return page;
    }

    /** A page on the started sign server's WebSocket. */
    static Page overWebSocket() throws Exception {
        SslContextFactory.Client ssl = new SslContextFactory.Client();
        ssl.setSslContext(trust());
        WebSocketClient client = new WebSocketClient(ssl);
        client.start();
        Session[] session = {null};
        Page page = new Page(m -> session[0].getRemote().sendStringByFuture(m.toString()));
        session[0] = client.connect(new WebSocketAdapter() {
            @Override
            public void onWebSocketText(String message) {
                page.receive(message);
            }
        }, URI.create("wss://127.0.0.1:57357/signsocket/")).get(10, TimeUnit.SECONDS);
        page.session = session[0];
        return page;
    }

    /**
     * Starts the sign server as README.md does, in a process of its own with the pad of the given
     * input, on the given settings folders and this test's class path less the tests, and waits
     * until it answers.
     */
    static Process startServer(Path padInput, List<Path> settings, String... javaOptions) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(javaOptions));
        command.addAll(List.of("-cp", Stream.concat(settings.stream().map(Path::toString),
                        Stream.of(System.getProperty("java.class.path").split(File.pathSeparator)))
                .filter(p -> !p.contains("test-classes") && !p.endsWith("-tests.jar"))
                .collect(Collectors.joining(File.pathSeparator)), SignServer.class.getName()));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(padInput.resolveSibling("server.log").toFile());
        builder.environment().put("PAD_INPUT", padInput.toString());
        Process server = builder.start();
        for (int k = 0; k < 100 && !get("/version").equals("2.0.0"); k++) Thread.sleep(200);
        return server;
    }

    /** Trusts the sign server's certificate. */
    static SSLContext trust() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = SignServer.class.getClassLoader().getResourceAsStream("signsocket_keystore")) {
            keyStore.load(in, "<keystore-password>".toCharArray());
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        SSLContext trust = SSLContext.getInstance("TLS");
        trust.init(null, factory.getTrustManagers(), null);
        return trust;
    }

    /** The body of an HTTPS GET from the started sign server, or "" when it does not answer. */
    static String get(String path) {
        try {
            return HttpClient.newBuilder().sslContext(trust()).build().send(HttpRequest.newBuilder(
                    URI.create("https://127.0.0.1:57357" + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            return "";
        }
    }

    static void pad(String input) throws IOException {
        Files.writeString(PAD_INPUT, input);
    }

    /** A page image of 600 x 800 points at 72 dpi: white, with a band whose grey tells the page. */
    static BufferedImage pageImage(int page) {
        BufferedImage image = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 800);
        g.setColor(new Color(page * 40, page * 40, page * 40));
        g.fillRect(0, 0, 600, 20);
        return image;
    }

    void receive(String text) {
        JSONObject message = new JSONObject(text);
        received.add(message);
        JSONObject data = message.optJSONObject("data");
        String reply = null;
        switch (message.optString("type")) {
            case "onStaticAppletGetImage":
                if (2 == data.getInt("value1")) reply = F.toBase64(pageImage(data.getInt("value0"))).get();
                break;
            case "onStaticAppletGetEsoXml":
                reply = esoXml;
                break;
            default:
                return;
        }
        String type = message.getString("type").replace("onStaticApplet", "onApplet") + "Response";
        post(type, data.getString("messageId"), new JSONObject().put("response", reply));
    }

    /** Sends a message with the given messageId. */
    void post(String type, String messageId, JSONObject data) {
        out.accept(new JSONObject(new JSONObject().put("type", type).put("data", data.put("messageId", messageId)).toString()));
    }

    /** Sends a message and returns the ret of its response. */
    Object send(String type, JSONObject data) throws InterruptedException {
        String messageId = UUID.randomUUID().toString();
        post(type, messageId, data);
        return await(m -> "response".equals(m.optString("type")) && messageId.equals(m.optString("messageId")), 5000)
                .getJSONObject("data").get("ret");
    }

    Object send(String type) throws InterruptedException {
        return send(type, new JSONObject());
    }

    /** The first received call of the given type not yet awaited. */
    JSONObject await(String type) throws InterruptedException {
        return await(m -> type.equals(m.optString("type")), 8000);
    }

    JSONObject await(Predicate<JSONObject> wanted, int timeoutMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (JSONObject m : received) {
                if (wanted.test(m) && received.remove(m)) return m;
            }
        }
        assertNotNull(null, "no message came after " + received);
        return null;
    }

    /** Whether a call of the given type comes within the time. */
    boolean comes(String type, int timeoutMs) throws InterruptedException {
        try {
            await(m -> type.equals(m.optString("type")), timeoutMs);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Starts the page and selects the pad of the given input. */
    Page started(String input) throws Exception {
        pad(input);
        send("start");
        await("onStaticAppletLoaded");
        send("executeDeviceSearch");
        return this;
    }
}
