/*
 * Starts an HTTPS-only embedded Jetty server on the loopback interface. It serves a static web
 * root from the classpath, a few small HTTP endpoints and a WebSocket endpoint at /signsocket/
 * backed by one shared SignSocket. main first exports DOTNET_ROOT into the native environment.
 * Then, if the features resource names a manager address, it asks that manager for a port, retries
 * random ports in the manager's range after bind failures, and reports the bound port back;
 * otherwise it binds the fixed default port. The static server field holds the server most
 * recently built by newServer and is shared by startNewServer and stop.
 */
package com.dallavo.frigg.signapplet.server;

import com.sun.jna.Platform;
import com.sun.jna.platform.linux.LibC;
import com.sun.jna.platform.win32.Kernel32;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.Extension;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.api.util.QuoteUtil;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.jsr356.server.ServerContainer;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.json.JSONObject;

public class SignServer {

    /**
     * Host name that the /check page resolves and connects to; when the context has a "host" init
     * parameter, a /check request overwrites it for all later requests.
     */
    public static String SOCKET_HOST = "signsocket.example";

    private static final int defaultPort = 57357;
    private static final Logger logger = Logger.getLogger(SignServer.class.getSimpleName());

    /**
     * BindFailed is kept apart from Failure because only a port conflict is worth retrying on
     * another port.
     */
    enum StartResult {
       Success, Failure, BindFailed
    }

    private static Server server;

    public static void main(String[] args) {
        init();
        var managerAddress = SignResource.managerAddress();
        // if we have a manager address start with that, otherwise we will use the default port.
        managerAddress.ifPresentOrElse(SignServer::startWithManager, SignServer::startWithDefaultPort);
    }

    private static void startWithManager(String address) {
        logger.log(Level.INFO, "Start with manager at address {0}.", address);
        // Blocks until the manager answers; an empty reply means no port was obtained, and no
        // server is started.
        Optional<Manager.Port.Reply> reply = Manager.Port.get(address).join();
        logger.log(Level.INFO, "/port replies {0}.", reply);
        Consumer<Manager.Port.Reply> bind = r -> {
            Random random = new Random();
            final int maxAttempts = 100;
            // With error 0 the manager's suggested port is tried first, otherwise the bottom of
            // the range. For example, a reply {error 0, port 52000, min 50000, max 51000} tries
            // 52000 first, then random ports from 50000 to 50999.
            int startPort = 0 == r.error ? r.port : r.min;
            int attempt = 0;
            int port = startPort;
            var result = startNewServer(port);
            // Only bind conflicts loop; a general Failure ends the attempts at once, and after 100
            // retries (101 tries in total) the last result stands.
            while (StartResult.BindFailed == result && attempt < maxAttempts) {
                attempt++;
                // Random.nextInt(origin, bound) excludes max and throws IllegalArgumentException
                // unless min is below max.
                port = random.nextInt(r.min,r.max);
                logger.log(Level.INFO, "Trying to bind to {0}.", port);
                result = startNewServer(port);
                logger.log(Level.INFO, "Bind attempt resulted in {0}.", result);
            }
            // The manager learns the port only after the server is running, and the call waits for
            // the put to finish.
            if (StartResult.Success == result) {
                var putReply = Manager.Port.put(address, port);
                putReply.join();
            }
        };
        reply.ifPresentOrElse(bind, () -> {
            logger.log(Level.SEVERE, "Did not get a reply from the PadConnectorManager.");
        });
    }

    private static void startWithDefaultPort() {
        // The outcome is only logged; a taken default port is not retried.
        var result = startNewServer(defaultPort);    
        logger.log(Level.INFO, "Result is {0}.", result);
    }

    private static StartResult startNewServer(int port) {
        try {
            newServer(port);
            // A shutdown hook is registered only after a successful start, one for each server
            // that starts.
            server.start();
            addShutdownHook(server);
            return StartResult.Success;
        } catch (IOException e) {
            Throwable cause = e.getCause();
            // Jetty reports a taken port as an IOException wrapping a BindException, so the cause
            // separates a port conflict from other I/O errors; only the other errors are logged as
            // severe.
            boolean bindFailed = cause instanceof BindException;
            if (!bindFailed) logger.log(Level.SEVERE, e.getMessage(), e);
            // The server that failed to start is stopped, so that a retry leaves no threads behind.
            try {
                server.stop();
            } catch (Exception stopFailed) {
                logger.log(Level.SEVERE, stopFailed.getMessage(), stopFailed);
            }
            return bindFailed ? StartResult.BindFailed : StartResult.Failure;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return StartResult.Failure;
        }
    }

    /**
     * Stops the server and ends the process with the given status.
     */
    static void stop(int status) {
        try {
            server.stop();
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        // Exits even when stopping failed; the registered shutdown hooks then run as part of
        // System.exit.
        System.exit(status);
    }

    private static void init() {
        setDotnetRootEnv();        
    }
    private static void newServer(int port) throws Exception {
        // Replaces the shared server reference on each call, so after retries it points at the
        // newest attempt.
        server = new Server();

        SslContextFactory sslContextFactory = new SslContextFactory.Server();
        sslContextFactory.setKeyStoreResource(SignResource.getKeyStore().orElseThrow());
        sslContextFactory.setKeyStorePassword("<keystore-password>");

        // TLS is the first factory in the connector chain and hands decrypted bytes to the
        // HTTP/1.1 factory; with no plain connector, only https and wss are served.
        SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(
                sslContextFactory, HttpVersion.HTTP_1_1.asString());

        HttpConfiguration httpConfiguration = new HttpConfiguration();

        // Leaves the Jetty version out of the Server response header.
        httpConfiguration.setSendServerVersion(false);

        HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(httpConfiguration);

        ServerConnector sslConnector = new ServerConnector(
                server, new ConnectionFactory[]{sslConnectionFactory, httpConnectionFactory});

        sslConnector.setPort(port);
        sslConnector.setHost("127.0.0.1");
        server.addConnector(sslConnector);

        // The web root directory is found through the URL of its index.html. Stripping the
        // trailing "/index.html" from that URI gives the context's base resource: for example,
        // jar:file:/app.jar!/index.html becomes jar:file:/app.jar!/.
        Optional<URL> webRootLocation = SignResource.getWebRoot();

        if(webRootLocation.isEmpty()) {
            throw new IllegalStateException("Unable to determine webroot URL location");
        }

        // The WebApp setup
        URI webRootUri = URI.create(webRootLocation.get().toURI().toASCIIString().replaceFirst("/index.html$", "/"));

        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        context.setBaseResource(Resource.newResource(webRootUri));
        context.setWelcomeFiles(new String[]{"index.html"});

        addVersionEndpoint(context);
        addWhichEndpoint(context);
        addDeviceInfoEndpoint(context);

        // Reports in HTML whether SOCKET_HOST resolves and whether a wss connection to this
        // server's own /signsocket/ endpoint on the same port opens; it answers 200 when both
        // succeed and 500 otherwise.
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // A "host" init parameter on the servlet context replaces the shared SOCKET_HOST,
                // which also changes the host used by later checks.
                String hostStr = req.getServletContext().getInitParameter("host");
                if (hostStr != null) {
                    SOCKET_HOST = hostStr;
                    logger.info("host set to: " + hostStr);
                }

                resp.setContentType("text/html; charset=UTF-8");
                final PrintWriter writer = resp.getWriter();

                boolean error = false;
                try {
                    // Only name resolution is tested, and the resolved address is discarded; a
                    // failure is reported, but the WebSocket attempt still runs.
                    InetAddress.getByName(SOCKET_HOST);
                } catch (UnknownHostException e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                    error = true;
                    writer.println("<h3 style=\"color: red; font-weight: bold; font-size: 20px;\">In der Installation wurde ein Fehler gefunden: " + SOCKET_HOST + " konnte nicht aufgelöst werden!</h3>");
                }

                // The client reuses the server's TLS settings and is stopped in the finally block
                // whether or not the connection worked.
                WebSocketClient webSocketClient = new WebSocketClient(sslContextFactory);
                try {
                    try {
                        webSocketClient.start();
                        // The listener ignores every event because only the opening of the session
                        // is checked.
                        Future<Session> future = webSocketClient.connect(new WebSocketListener() {
                            @Override
                            public void onWebSocketBinary(byte[] payload, int offset, int length) {
                            }

                            @Override
                            public void onWebSocketText(String message) {
                            }

                            @Override
                            public void onWebSocketClose(int statusCode, String reason) {
                            }

                            @Override
                            public void onWebSocketConnect(Session session) {
                            }

                            @Override
                            public void onWebSocketError(Throwable throwable) {
                            }
                        }, new URI("wss://" + SOCKET_HOST + ":" + sslConnector.getPort() + "/signsocket/"));

                        // Waits at most 20 seconds; a timeout, a refused connection or a handshake
                        // error lands in the catch below and is shown with its message.
                        Session session = future.get(20, TimeUnit.SECONDS);

                        if (!session.isOpen()) {
                            error = true;
                            writer.println("<h3 style=\"color: red; font-weight: bold; font-size: 20px;\">es konnte keine Web Socket Verbindung zu: " + SOCKET_HOST + " aufgebaut werden</h3>");
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                        error = true;
                        writer.println("<h3 style=\"color: red; font-weight: bold; font-size: 20px;\">Ein Fehler ist aufgetreten beim Aufbau der WebSocket Verbindung zu: " + SOCKET_HOST + "</h3><pre>" + e.getMessage() + "</pre>");
                    }
                } finally {
                    try {
                        webSocketClient.stop();
                    } catch (Exception e) {
                        logger.info(e.getMessage());
                    }
                }
                if (!error) {
                    writer.println("<h1 style=\"color: green; font-weight: bold; font-size: 20px;\">alles OK!</h1>");
                    resp.setStatus(200);
                } else {
                    resp.setStatus(500);
                }
            }
        }), "/check");

        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                // Writes the reply, then exits from a separate thread after a one-second delay so
                // the response can go out before the JVM ends; the exit runs the registered
                // shutdown hook.
                resp.getWriter().write("shutting down...");
                Thread thread = new Thread(() -> {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        System.out.println(e.getMessage());
                    }
                    System.exit(0);
                });
                thread.start();
            }
        }), "/shutdown");

        // Serves .txt files as UTF-8 plain text.
        context.getMimeTypes().addMimeMapping("txt", "text/plain;charset=utf-8");

        server.setHandler(context);

        // Attaches a JSR-356 WebSocket container to the context so that endpoints can be
        // registered on it.
        final ServerContainer wsContainer = WebSocketServerContainerInitializer.configureContext(context);

        // One SignSocket is created for each built server and handed to every connection by
        // getEndpointInstance below, so all sessions share its state.
        final SignSocket signSocket = SignSocket.of();

        ServerEndpointConfig config = ServerEndpointConfig.Builder.create(SignSocket.class, "/signsocket/")
                .configurator(new ServerEndpointConfig.Configurator() {

                   private static final String NO_SUBPROTOCOL = "";

                    @Override
                    public boolean checkOrigin(String originHeaderValue) {
                        // An "origin" init parameter holds a semicolon-separated allow list. With
                        // no list or no Origin header, every handshake is accepted; otherwise the
                        // header must equal one entry, ignoring case, so the list "a;B" accepts
                        // the origin "b".
                        String originStr = context.getInitParameter("origin");
                        if (originStr == null || originHeaderValue == null) {
                            return true;
                        }
                        String[] origin = originStr.split(";");
                        for (int loop = 0; loop < origin.length; loop++) {
                            if (origin[loop].equalsIgnoreCase(originHeaderValue)) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public void modifyHandshake(ServerEndpointConfig endpointConfig,
                            HandshakeRequest request,
                            HandshakeResponse response) {
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T getEndpointInstance(Class<T> endpointClass) throws InstantiationException {
                        return (T) signSocket;
                    }

                    @Override
                    public List<Extension> getNegotiatedExtensions(List<Extension> installed, List<Extension> requested) {
                        // Accepts every extension the client asks for.
                        return requested;
                    }

                    @Override
                    public String getNegotiatedSubprotocol(List<String> supported, List<String> requested) {

                        // An empty string means no subprotocol is chosen.
                        if ((requested == null) || requested.size() == 0) {
                            return NO_SUBPROTOCOL;
                        }

                        if ((supported == null) || supported.isEmpty()) {
                            // No supported subprotocols
                            // So there is no negotiation

                            // If you see this, there is something wrong with your endpoint.
                            logger.info("Client requested Subprotocols on endpoint with none supported: " + QuoteUtil.join(requested, ","));
                            return NO_SUBPROTOCOL;
                        }

                        // Promote the order of the 'requested' over the 'supported'.
                        for (String offer : requested) {
                            if ((offer != null) && supported.contains(offer)) {
                                return offer;
                            }
                        }

                        // If you see this, you probably need to revisit your client,
                        // it is requesting subprotocols that don't make sense.
                        logger.info("Client requested subprotocols " + QuoteUtil.join(requested, ",")
                                + " do not match any endpoint supported subprotocols "
                                + QuoteUtil.join(supported, ","));

                        // There was no matching subprotocol, so return nothing
                        return NO_SUBPROTOCOL;
                    }
                })
                .build();

        // Raises the text message buffer limit to Integer.MAX_VALUE, so large text messages are
        // accepted up to that size.
        wsContainer.setDefaultMaxTextMessageBufferSize(Integer.MAX_VALUE);

        wsContainer.addEndpoint(config);

        // DefaultServlet at "/" serves files from the base resource for any path not claimed by
        // the more specific mappings above.
        context.addServlet(DefaultServlet.class, "/");
    }

    private static void addShutdownHook(Server target) {
        // Stops the server when the JVM shuts down; stop errors are dropped because the process is
        // ending.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                target.stop();
            } catch (Exception ignored) {
            }
        }));
    }

    private static void addDeviceInfoEndpoint(WebAppContext context) {
        context.addServlet(new ServletHolder(getDeviceInfoServlet()), "/deviceInfo");
    }

    private static void addVersionEndpoint(WebAppContext context) {
        context.addServlet(new ServletHolder(getVersionServlet()), "/version");
    }

    private static void addWhichEndpoint(WebAppContext context) {
        context.addServlet(new ServletHolder(getWhichServlet()), "/which");
    }

    private static HttpServlet getVersionServlet() {
        return new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().write(SignResource.getVersion());
            }
        };
    }

    private static HttpServlet getDeviceInfoServlet() {
        return new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                SignSocket.mayExecuteDeviceSearch();
                resp.getWriter().write(SignSocket.getDeviceInfo().toString());
            }
        };
    }

    private static HttpServlet getWhichServlet() {
        // The JSON body is built once per servlet, and every GET returns {"which":"connector"}.
        JSONObject which = new JSONObject();
        which.put("which","connector");
        return new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().write(which.toString());
            }
        };
    }

    /**
     * Copies a DOTNET_ROOT system property, for example one set with -DDOTNET_ROOT=..., into the
     * native process environment. It uses Kernel32 on Windows and libc setenv with overwrite on
     * macOS and Linux, because System.getenv is a read-only snapshot and does not see such a
     * change.
     */
    private static void setDotnetRootEnv() {
        String DOTNET_ROOT = "DOTNET_ROOT";
        Map<String, String> envReadOnly = System.getenv();
        // A mutable copy of the environment, updated only when the native call succeeds, is used
        // only for the log line below.
        Map<String, String> env = new HashMap<String, String>();
        env.putAll(envReadOnly);

        String dotnetRoot = System.getProperty("DOTNET_ROOT");
        if (dotnetRoot != null) {
            if (Platform.isWindows()) {
                if (!Kernel32.INSTANCE.SetEnvironmentVariable(DOTNET_ROOT, dotnetRoot)) {
                    logger.severe("Unable to set the environment variable: " + dotnetRoot);
                } else {
                    env.put(DOTNET_ROOT, dotnetRoot);
                }
            }
            if (Platform.isMac() || Platform.isLinux()) {
                if (LibC.INSTANCE.setenv(DOTNET_ROOT, dotnetRoot, 1) != 0) {
                    logger.severe("Unable to set the environment variable: " + dotnetRoot);
                } else {
                    env.put(DOTNET_ROOT, dotnetRoot);
                }
            }
        }

        // A one-element array lets the lambda append, since a lambda cannot reassign a local
        // variable; the result has one key:value line per environment variable.
        String[] output = new String[]{""};
        env.forEach((k,v) -> output[0] += "\n" + k + ":" + v );
        logger.info(output[0]);

    }

}
