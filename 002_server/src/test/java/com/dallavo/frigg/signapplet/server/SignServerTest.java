package com.dallavo.frigg.signapplet.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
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

/** The server program as README.md starts it, in a process of its own, on the default port. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignServerTest {

    static Process server;

    @BeforeAll
    static void start() throws Exception {
        Path input = Page.PAD_INPUT.resolveSibling("server-pad-input.txt");
        Files.writeString(input, SignSocketTest.GREY + SignSocketTest.STROKES + "[hash]\nbutton Ok\n");
        server = Page.startServer(input);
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
        assertTrue(Page.get("/check").contains("alles OK"), "a hosts entry makes " + SignServer.SOCKET_HOST + " this machine");
    }

    @Test
    @Order(2)
    void signsOverTheWebSocket() throws Exception {
        Page page = Page.overWebSocket();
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
        for (int k = 0; k < 50 && page.session.isOpen(); k++) Thread.sleep(100);
        assertFalse(page.session.isOpen());
    }

    @Test
    @Order(3)
    void shutsDown() throws Exception {
        assertEquals("shutting down...", Page.get("/shutdown"));
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, server.exitValue());
    }
}
