/*
 * Looks up and registers a per-Windows-user port with a remote HTTP service. Port builds the
 * requests, naming the current Windows user unless one is given, and Http sends them
 * asynchronously through a new HttpClient on every call. For https URIs, or any URI whose scheme
 * cannot be turned into a URL, that client uses TLS 1.2 with trust checks delegated to the
 * platform default trust manager. Answers to the port lookup are parsed into Reply, which is
 * present only when all four numbers are found.
 */
package com.dallavo.frigg.signapplet.server;

import com.sun.jna.platform.win32.Advapi32Util;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class Manager {

    static String winUser() {
        return Advapi32Util.getUserName();
    }

    static class Port {

        private Port() {

        }

        static class Reply {

            final int port;

            final int error;

            final int min;

            final int max;

            Reply(int port, int error, int min, int max) {
                this.port = port;
                this.error = error;
                this.min = min;
                this.max = max;
            }

            /**
             * Each value may be a JSON number or a string with digits, read through
             * Message.getInt, and min and max come from a nested range object:
             * {"port":5000,"error":0,"range":{"min":5000,"max":5100}} gives Reply(5000, 0, 5000,
             * 5100). Any missing or unparseable field yields empty.
             */
            static Optional<Reply> of(JSONObject reply) {
                Optional<Integer> port = Message.getInt("port", reply);
                Optional<Integer> error = Message.getInt("error", reply);
                Optional<JSONObject> range = Message.getJsonObject("range", reply);
                Optional<Integer> min = range.flatMap(x -> Message.getInt("min", x));
                Optional<Integer> max = range.flatMap(x -> Message.getInt("max", x));
                boolean valid = port.isPresent() && error.isPresent() && min.isPresent() && max.isPresent();
                return valid
                        ? Optional.of(new Reply(port.get(), error.get(), min.get(), max.get()))
                        : Optional.empty()
                        ;
            }
        }

        static CompletableFuture<Optional<Reply>> get(String address) {
            return getPort(address, Manager.winUser());
        }

        /**
         * The user name is URL-encoded, so spaces or a backslash are escaped in the query; a null
         * name is sent as the text "null". A body that is not a JSON object makes the future
         * complete exceptionally with the JSONException from the constructor.
         */
        static CompletableFuture<Optional<Reply>> getPort(String address, String winUser) {
            return Http.get(URI.create(address + "/winPort?Name="
                            + URLEncoder.encode(String.valueOf(winUser), StandardCharsets.UTF_8)))
                    .thenApply(x -> new JSONObject(x))
                    .thenApply(Reply::of);
        }

        static CompletableFuture<HttpResponse<String>> put(String address, int port) {
            return put(address, Manager.winUser(), port);
        }

        /**
         * Sends {"name": winUser, "port": port} as the JSON body; the returned future carries the
         * whole response, status included, for the caller to inspect.
         */
        static CompletableFuture<HttpResponse<String>> put(String address, String winUser, int port) {
            JSONObject user = new JSONObject();
            user.put("name", winUser);
            user.put("port", port);
            return Http.put(URI.create(address + "/winPort"), user);
        }
    }

    static class Http {

        // create a trust manager that validates certificate
        // chains like the default TrustManager
        static X509TrustManager naiveTrustManager() {
            // Each check is passed straight to the platform manager, so certificates are accepted
            // or rejected as the JVM default would.
            X509TrustManager platform = defaultTrustManager();
            return new X509TrustManager() {
                @Override
                public void checkClientTrusted(
                        X509Certificate[] xcs, String string)
                        throws CertificateException {
                    platform.checkClientTrusted(xcs, string);
                }

                @Override
                public void checkServerTrusted(
                        X509Certificate[] xcs, String string)
                        throws CertificateException {
                    platform.checkServerTrusted(xcs, string);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return platform.getAcceptedIssuers();
                }
            };
        }

        private static X509TrustManager defaultTrustManager() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the JVM's default trust store; the first
                // X509TrustManager it offers is the one used.
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (NoSuchAlgorithmException | KeyStoreException ex) {
                throw new IllegalStateException(ex);
            }
            // Reached only when the factory offers no X509TrustManager at all.
            throw new IllegalStateException("No X509TrustManager available");
        }

        static Optional<Boolean> isHttps(URI uri) {
            try {
                // toURL fails for a scheme with no URL handler, which is logged and gives empty
                // here.
                return Optional.of("https".equals(uri.toURL().getProtocol()));
            } catch (MalformedURLException ex) {
                Logger.getLogger(Manager.class.getName()).log(Level.SEVERE, null, ex);
                return Optional.empty();
            }
        }

        private static Optional<HttpClient> naiveTlsClient() {
            // Install the trust manager
            SSLContext sslContext;
            try {
                sslContext = SSLContext.getInstance("TLSv1.2");
                // A null key manager array means no client certificate is offered.
                sslContext.init(null, new TrustManager[]{naiveTrustManager()}, new SecureRandom());
            } catch (KeyManagementException | NoSuchAlgorithmException ex) {
                Logger.getLogger(Manager.class.getName()).log(Level.SEVERE, null, ex);
                return Optional.empty();
            }
            HttpClient client = HttpClient.newBuilder().sslContext(sslContext).build();
            return Optional.of(client);
        }

        static Optional<HttpClient> naiveClient(URI uri) {
            // An unreadable scheme falls back to the TLS client rather than plain HTTP.
            return isHttps(uri).orElse(true)
                    ? naiveTlsClient()
                    : Optional.of(HttpClient.newHttpClient());
        }

        static CompletableFuture<String> get(URI uri) {
            var rangeRequest = HttpRequest.newBuilder()
                    .uri(uri)
                    .build();
            // If the TLS client could not be built, Optional.get throws NoSuchElementException
            // here before any request is sent. The body is returned whatever the status code.
            return naiveClient(uri).get()
                    .sendAsync(rangeRequest, HttpResponse.BodyHandlers.ofString())
                    .thenApply(HttpResponse::body)
                    ;
        }

        private static CompletableFuture<HttpResponse<String>> put(URI uri, JSONObject body) {
            var rangeRequest = HttpRequest.newBuilder()
                    .uri(uri)
                    .setHeader("Content-Type", "application/json")
                    .PUT(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            // Same client choice as get; here the future completes with the full response instead
            // of just its body.
            return naiveClient(uri).get()
                    .sendAsync(rangeRequest, HttpResponse.BodyHandlers.ofString())
                    ;
        }
    }

}
