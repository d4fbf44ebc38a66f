/*
 * Tests how the port manager's JSON reply is read, and the two requests Manager.Port sends. They
 * go to a local HTTP server that records each request and always answers with port 50123.
 */
package com.dallavo.frigg.signapplet.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The port manager's side of a start through it; the Windows user lookup runs on Windows alone. */
class ManagerTest {

    @Test
    void readsTheReplyAllOrNothing() {
        // Numbers given as text, error "1" and max "51000", are read as ints.
        Manager.Port.Reply reply = Manager.Port.Reply.of(new JSONObject(
                "{\"port\": 0, \"error\": \"1\", \"range\": {\"min\": 50000, \"max\": \"51000\"}}")).orElseThrow();
        assertEquals(List.of(0, 1, 50000, 51000), List.of(reply.port, reply.error, reply.min, reply.max));
        // A range without max makes the whole reply empty rather than partly read.
        assertTrue(Manager.Port.Reply.of(new JSONObject("{\"port\": 1, \"error\": 0, \"range\": {\"min\": 5}}")).isEmpty());
    }

    @Test
    void asksForAPortAndReportsTheOneBound() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer manager = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        manager.createContext("/winPort", exchange -> {
            // Records the method, raw query and body, one line per request.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"port\": 50123, \"error\": 0, \"range\": {\"min\": 50000, \"max\": 51000}}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        manager.start();
        try {
            String address = "http://localhost:" + manager.getAddress().getPort();
            assertEquals(50123, Manager.Port.getPort(address, "Jane Doe").join().orElseThrow().port);
            assertEquals(200, Manager.Port.put(address, "Jane Doe", 50124).join().statusCode());
            // The GET carries the name form-encoded in its query, with a space as +, and an empty
            // body, hence the trailing space.
            assertEquals("GET Name=Jane+Doe ", seen.get(0));
            // The PUT has no query, so getRawQuery gives null. Its body is JSON, compared with
            // similar so that key order does not matter.
            assertEquals(new JSONObject().put("name", "Jane Doe").put("port", 50124).similar(
                    new JSONObject(seen.get(1).substring("PUT null ".length()))), true);
        } finally {
            manager.stop(0);
        }
    }
}
