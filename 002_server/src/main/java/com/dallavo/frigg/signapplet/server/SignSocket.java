/*
 * Bridges a browser page and SignSession over a WebSocket at /signsocket/. Incoming JSON text is
 * logged, parsed and handed to a thread pool. There onMessageBlocking first resumes any
 * continuation stored under the message's messageId, then dispatches on "type" to a handler that
 * calls SignSession and answers with a "response" event carrying the same messageId. Calls that
 * SignSession starts go through the CallAndContinue installed by init. It registers the
 * continuation in ContinuationMap and sends the message through the open session, or else through
 * the injected Send. onOpen stores the session and starts a heartbeat thread. close clears the
 * session, which ends that thread, and stops signing.
 */
package com.dallavo.frigg.signapplet.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServerEndpoint("/signsocket/")
public final class SignSocket implements Runnable {

    private final static Logger logger = LoggerFactory.getLogger(SignSocket.class);

    /**
     * Log line prefixes: "<" marks outgoing events and ">" marks incoming ones.
     */
    private static final String SEND    = "<";
    private static final String RECEIVE = ">";

    /**
     * Volatile so the heartbeat loop and the pool threads see a session that onOpen replaced or
     * close cleared.
     */
    private volatile Optional<Session> session = Optional.empty();
    /**
     * Fallback sender, used by getSend only when no open session is stored; set through setSend.
     */
    Optional<Send> send = Optional.empty();

    /**
     * Once the first socket error has sent onStaticAppletError, later errors on this instance only
     * log and close.
     */
    private boolean errorState = false;
    /**
     * Set by startSigning to whether a config object was given; it chooses between streaming and
     * one-shot replies for getSignatureImage.
     */
    private boolean streamImage = false;
  
    /**
     * Runs message handlers off the WebSocket thread, so a slow SignSession call does not hold up
     * reading further messages.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Monitor held by sendAndAwait for the whole send-and-wait.
     */
    private final Object sendLock = new Object();
  
    /**
     * Builds a socket and runs init, so this instance's callback is installed in SignSession.
     */
    static SignSocket of() {
        var socket = new SignSocket();
        socket.init();
        return socket;
    }
  
    /**
     * SignSession.init runs only after this instance's callback is in place.
     */
    void init() {
        var osName = System.getProperty("os.name").toLowerCase();
        logger.info(osName);
        SignSession.callAndContinue = this.getCallAndContinue();
        SignSession.init();
    }
    
    /**
     * Prefers the stored session while it is open, wrapped so every send goes through
     * sendAndAwait. A closed or absent session falls back to the injected Send. With neither, the
     * result is empty.
     */
    Optional<Send> getSend() {
        Optional<Send> sessionSend = session.flatMap(s -> s.isOpen() ? Optional.<Session>of(s) : Optional.<Session>empty())
          .map(s -> x -> sendAndAwait(s, x));
        return sessionSend.or(() -> send);
    }

    /**
     * One send at a time on the session, each awaited, so that the heartbeat and the message
     * threads never overlap their writes. A failed send is logged.
     */
    private Future<Void> sendAndAwait(Session s, JSONObject x) {
        synchronized (sendLock) {
            Future<Void> sent = s.getAsyncRemote().sendText(x.toString());
            try {
                sent.get();
            } catch (ExecutionException e) {
                logger.error(e.getMessage(), e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return sent;
        }
    }
    
    void setSend(Send s) {
        this.send = Optional.ofNullable(s);
    }
    
    /**
     * Both loggers delegate to logMessage, differing only in the direction prefix.
     */
    private static LogMessage logSend() { return (s, e) -> logMessage(SEND, s, e); }
    
    private static LogMessage logReceive() { return (s, e) -> logMessage(RECEIVE, s, e); }
    
    /**
     * Logs whenever a session is stored, even if it is closed and the fallback sender is used.
     * With nothing to send through, it returns an already completed future instead of failing.
     */
    private Future<Void> sendMessage(LogMessage log, JSONObject event) {
        session.ifPresent(s -> log.log(s, event));
        
        return getSend()
          .map(s -> s.f(event))
          .orElse(CompletableFuture.completedFuture(null));
    }
    
    /**
     * The continuation is stored before the message is sent, so a reply handled quickly on a pool
     * thread already finds it. A message without a messageId registers nothing, and its
     * continuation is never called.
     */
    CallAndContinue getCallAndContinue() {
        return (message, arguments, conti) -> {
            JSONObject event = Message.buildMessage(message, arguments);
            
            Message.getMessageId(event).ifPresent(messageId -> {
                ContinuationMap.put(messageId, conti);
            });

            sendMessage(logSend(), event);
        };
    }
    
    /**
     * Heartbeat loop. It keeps the session it started with and exits once onOpen stores a
     * different one, close clears it, or the thread is interrupted. A new SimpleDateFormat is made
     * per beat because instances are not thread-safe. The timestamp is in UTC, so its offset
     * prints as +0000. Heartbeats go straight to the sender and are not logged.
     */
    @Override
    public void run() {
        var own = session;
        while (own.isPresent() && own.equals(session) && ! Thread.interrupted()) {
            getSend().ifPresent(s -> {
                var dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String timestamp = dateFormat.format(new Date());
                s.f(new JSONObject("{\"heartbeat\":\"" + timestamp + "\"}"));                
            });

            Effect.sleep(10000);
        }
    }
    
    /**
     * Each open starts its own heartbeat thread; the thread of an earlier session on this instance
     * stops at its next check.
     */
    @OnOpen
    @SuppressWarnings("NestedAssignment")
    public void onOpen(Session session) {
        logger.info("Socket open with session " + session.getId() + ".");
        this.session = Optional.of(session);
        
        (new Thread(this)).start();
    }

    @OnClose
    public void onClose(CloseReason close) {
        logger.info("Socket close because " + close.getReasonPhrase());
        close();
    }
    
    /**
     * Closes the stored session, logging an IOException instead of throwing it, then empties the
     * session and stops signing. It returns Void so restart can use it as a handler result.
     */
    @SuppressWarnings("NestedAssignment")
    private Void close() {
        session.ifPresent(s -> {
            try {
                logger.info("Closing session " + s.getId() + ".");
                s.close();
            } catch (IOException ex) {
                logger.error("close error", ex);
            }
        });
        session = Optional.empty();
        SignSession.stopSigning(true);
        return null;
    }

    /**
     * onClose empties the session first, so the onStaticAppletError notice can only go through the
     * injected Send. Without one, getSend is empty and nothing is sent. Any exception from these
     * steps is logged, not rethrown.
     */
    @OnError
    public void onErrorReceived(Throwable t) {
        logger.info("socket error");

        try {
            logger.error(t.getMessage(), t);
            onClose( new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, t.getMessage()));
            if(!errorState) {
                errorState = true;
                getCallAndContinue().f("onStaticAppletError", new Object[]{t.getMessage()}, x -> {});
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The text is parsed on the WebSocket thread. Text that is not a JSON object makes the
     * JSONObject constructor throw before anything is queued.
     */
    @OnMessage
    public void onMessage(Session s, String msg) {
        var message = new JSONObject(msg);
        logReceive().log(s, message);
                
        onMessage(message);
    }
    
    /**
     * A handler that throws is logged, and the page is told with onStaticAppletError.
     */
    void onMessage(JSONObject message) {
        // Only RuntimeException is caught; the returned future is not kept.
        executor.submit(() -> {
            try {
                return onMessageBlocking(message);
            } catch (RuntimeException e) {
                logger.error(e.getMessage(), e);
                getCallAndContinue().f("onStaticAppletError", new Object[]{e.getMessage()}, x -> {});
                return null;
            }
        });
    }
    
    /**
     * A missing "data" becomes an empty object, so every handler falls back to its defaults. The
     * continuation runs before the dispatch, so a reply to a server-started call both resumes its
     * caller and, for the three reply types below, is acknowledged with "ok". A missing type maps
     * to "unknown action", and unknown types get no response.
     */
    Void onMessageBlocking(JSONObject message) {
        var data = Message.getJsonObject("data", message).orElse(new JSONObject());
        Optional<String> messageId = Message.getMessageId(message);
        
        messageId.flatMap(mid -> ContinuationMap.get(mid))
          .ifPresent(conti -> conti.f(message));
        
        var messageType = Message.getJson(j -> j.getString("type"), message).orElse("unknown action");
        
        switch (messageType) {
            case "startSigning":
                return startSigning(data, messageId);
            case "stopSigning":
                return stopSigning(data, messageId);
            case "getSignatureImage":
                // streamImage reflects the last startSigning, so the same request is answered
                // differently depending on whether that call had a config.
                return streamImage ? getSignatureImageStream(data, messageId) : getSignatureImage(data, messageId);
            case "getButtonEvents":
                return getButtonEventStream(messageId);
            case "getButtonConfigs":
                return getButtonConfigs(messageId);
            case "getDeviceCount":
                return getDeviceCount(messageId);
            case "executeDeviceSearch":
                return executeDeviceSearch(messageId);
            case "getDevice":
                return getDevice(messageId);
            case "getDeviceOpened":
                return getDeviceOpened(messageId);
            case "getBioData":
                return getBioData(messageId);
            case "getEncryptedAesKey":
                return getEncryptedAesKey(data, messageId);
            case "setFinalDocHash":
                return setFinalDocHash(data, messageId);
            case "getSignedFinalDocHash":
                return getSignedFinalDocHash(messageId);
            case "getDeviceCertificate":
                return getDeviceCertificate(messageId);
            case "getDeviceSerial":
                return getDeviceSerial(messageId);
            case "startViewing":
                return startViewing(data, messageId);
            case "keepAlive":
                return keepAlive(messageId);
            case "setButtonConfigs":
                return setButtonConfigs(data, messageId);
            case "start":
                return start(messageId);
            case "restart":
                // Closes the socket without sending a response.
                return restart();
            case "getNotaryInfo":
                return getNotaryInfo(messageId);
            case "onAppletGetImageResponse":
            case "onAppletGetEsoXmlResponse":
            case "onAppletIsFirstResponse":
                return respondOk(messageId);
            case "getPreliminaryData":
                return getPreliminaryData(data, messageId);
            case "getVersion":
                return respond(messageId, SignResource.getVersion());
            case "getDeviceInfo":
                return getDeviceInfo(messageId);
            case "finishSigning":
                return finishSigning(messageId);
            default:
                return null;
        }
    }
    
    private Void finishSigning(Optional<String> messageId) {
        SignSession.finishSigning();
        return respondOk(messageId);
    }

    private Void getDeviceInfo(Optional<String> messageId) {
        var deviceInfo = SignSocket.getDeviceInfo();
        return respond(messageId, deviceInfo);
    }

    /**
     * Every value is a String; the crypto id array is sent as JSON text under cryptoIdInfoJson.
     */
    public static Map<String,String> getDeviceInfo() {
        var deviceInfo = new HashMap<String, String>();

        deviceInfo.put("serial", SignSession.getDeviceSerial());
        deviceInfo.put("deviceType", SignSession.getDeviceType());
        deviceInfo.put("firmwareVersion", SignSession.getFirmwareVersion());
        deviceInfo.put("openState", SignSession.getOpenState());
        deviceInfo.put("deviceTime", SignSession.getDeviceTime());
        deviceInfo.put("cryptoIdInfo", SignSession.getCryptoIdInfo());
        deviceInfo.put("cryptoIdInfoJson", SignSession.getCryptoIdsAsJsonArray().toString());

        return deviceInfo;

    }
    
    /**
     * Runs the same search as executeDeviceSearch, without a reply.
     */
    public static int mayExecuteDeviceSearch() {
        return SignSession.smartDeviceSearch();
    }

    /**
     * Needs all three of width, height and withAlpha. Without them the array stays null, and since
     * org.json's put drops a null value, the response carries no "ret" key.
     */
    private Void getPreliminaryData(JSONObject data, Optional<String> messageId) {
        Optional<Integer> width = Message.getInt("width", data);
        Optional<Integer> height = Message.getInt("height", data);
        Optional<Boolean> alpha = Message.getJson(j -> j.getBoolean("withAlpha"), data);
        String[] preliminaryData = null;
        if (width.isPresent() && height.isPresent() && alpha.isPresent()) {
            preliminaryData = SignSession.getPreliminaryData(width.get(), height.get(), alpha.get());
        }
        return respond(messageId, preliminaryData);
    }

    private Void getNotaryInfo(Optional<String> messageId) {
        var notaryInfo = SignSession.getNotaryInfo();
        return respond(messageId, notaryInfo);
    }
    
    private Void start(Optional<String> messageId) {
        SignSession.start();
        return respondOk(messageId);
    }
    
    private Void keepAlive(Optional<String> messageId) {
        return respondOk(messageId);
    }
    
    /**
     * Pages default to 0. Button configs from config are adopted before viewing starts.
     */
    private Void startViewing(JSONObject data, Optional<String> messageId) {
        int pages = Message.getInt("pages", data).orElse(0);
        Message.getJsonObject("config", data)
          .flatMap(m -> Message.getJson(j -> j.getJSONArray("buttonConfigs"), m))
          .ifPresent(SignSession.ButtonControl::adoptButtonConfig);
        SignSession.startViewing(pages);
        return respondOk(messageId);
    }
    
    private Void getDeviceSerial(Optional<String> messageId) {
        var deviceSerial = SignSession.getDeviceSerial();
        return respond(messageId, deviceSerial);
    }
    
    private Void getDeviceCertificate(Optional<String> messageId) {
        var deviceCertificate = SignSession.getDeviceCertificate();
        return respond(messageId, deviceCertificate);
    }
    
    /**
     * An empty string stands for "no signed hash".
     */
    private Void getSignedFinalDocHash(Optional<String> messageId) {
        var signedFinalDocHash = SignSession.getSignedFinalDocHash();
        return respond(messageId, signedFinalDocHash.orElse(""));
    }
    
    /**
     * Replies "ok" even when no octets could be read.
     */
    private Void setFinalDocHash(JSONObject data, Optional<String> messageId) {
        var finalDocHash = getOctetsFromJsonDoubleArray(data);
        finalDocHash.ifPresent(SignSession::setFinalDocHash);
        return respondOk(messageId);
    }
    
    private Void getEncryptedAesKey(JSONObject data, Optional<String> messageId) {
        var prelimDocHash = getOctetsFromJsonDoubleArray(data);
        var encryptedAesKey = prelimDocHash.flatMap(SignSession::getEncryptedAesKey);
        return respond(messageId, encryptedAesKey.orElse(""));
    }
       
    private Void getBioData(Optional<String> messageId) {
        var bioData = SignSession.getBioData();
        return respond(messageId, bioData);
    }
    
    private Void getDeviceOpened(Optional<String> messageId) {
        var deviceOpened = SignSession.getDeviceOpened();
        return respond(messageId, deviceOpened);
    }
    
    private Void getDevice(Optional<String> messageId) {
        var deviceName = SignSession.getDevice();
        return respond(messageId, deviceName);
    }
    
    private Void executeDeviceSearch(Optional<String> messageId) {
        Integer devicesFound = SignSession.smartDeviceSearch();
        return respond(messageId, devicesFound);
    }
    
    private Void getDeviceCount(Optional<String> messageId) {
        Integer count = SignSession.getDeviceCount();
        return respond(messageId, count);
    }
    
    private Void setButtonConfigs(JSONObject data, Optional<String> messageId) {
        Message.getJson(j -> j.getJSONArray("buttonConfigs"), data)
          .ifPresent(SignSession.ButtonControl::adoptButtonConfig);
        return respondOk(messageId);
    }
    
    private Void getButtonConfigs(Optional<String> messageId) {
        JSONArray jsonBars = SignSession.ButtonControl.getBarsAsJson();
        return respond(messageId, jsonBars);
    }
    
    /**
     * Every event from the stream is sent with the same messageId, so one request can get many
     * responses.
     */
    private Void getButtonEventStream(Optional<String> messageId) {
        return SignSession.getButtonEventStream(e -> respond(messageId, e));
    }
    
    /**
     * Defaults are 500 by 300 with alpha. Each image is sent as its own response under the
     * request's messageId.
     */
    private Void getSignatureImageStream(JSONObject data, Optional<String> messageId) {
        Boolean withAlpha = Message.getJson(j -> j.getBoolean("withAlpha"), data).orElse(true);
        Integer imageWidth = Message.getInt("width", data).orElse(500);
        Integer imageHeight = Message.getInt("height", data).orElse(300);
        return SignSession.getSignatureImageStream(imageWidth, imageHeight, withAlpha, image -> respondSignatureImage(messageId, image));
    }
    
    /**
     * Same defaults as the streaming variant, but a single image is sent.
     */
    private Void getSignatureImage(JSONObject data, Optional<String> messageId) {
        Boolean withAlpha = Message.getJson(j -> j.getBoolean("withAlpha"), data).orElse(true);
        Integer imageWidth = Message.getInt("width", data).orElse(500);
        Integer imageHeight = Message.getInt("height", data).orElse(300);
        
        String signatureImage = SignSession.getSignatureImageStateful(imageWidth, imageHeight, withAlpha);
        return respondSignatureImage(messageId, signatureImage);
    }
    
    private Void stopSigning(JSONObject data, Optional<String> messageId) {
        Boolean showManufacturerLogo = Message.getJson(j -> j.getBoolean("showManufacturerLogo"), data).orElse(true);
        SignSession.stopSigning(showManufacturerLogo);        
        return respondOk(messageId);
    }
    
    /**
     * Starts a signature. Missing fields fall back to the defaults below. A request without config
     * is treated as the old mode (isOldWebSo), which disables config-based options and may take
     * its text lines from the ESO XML. "ok" is sent after whichever branch below returns.
     */
    private Void startSigning(JSONObject data, Optional<String> messageId) {
        double x = Message.getJson(j -> j.getDouble("x"), data).orElse(0.0);
        double y = Message.getJson(j -> j.getDouble("y"), data).orElse(0.0);
        double width = Message.getJson(j -> j.getDouble("width"), data).orElse(199.9);
        double height = Message.getJson(j -> j.getDouble("height"), data).orElse(99.9);
        int resolution = Message.getInt("resolution", data).orElse(96);
        int page = Message.getInt("page", data).orElse(0);
        String signSession = Message.getJson(j -> j.getString("signSession"), data).orElse("signSession");
        boolean withHashDialog = Message.getJson(j -> j.getBoolean("withHashDialog"), data).orElse(false);
        int signatureTimeout = Message.getInt("signatureTimeout", data).orElse(3000);

        Optional<JSONObject> config = Message.getJsonObject("config", data);

        // Makes later getSignatureImage requests stream when a config was given.
        streamImage = config.isPresent();
        
        // These lookups yield empty for every key when there is no config.
        Function<String, Optional<JSONArray>> getConfigArray = 
            key -> config
              .flatMap(m -> Message.getJson(j -> j.getJSONArray(key), m));

        Function<String, Optional<String>> getConfigString =
            key -> config
              .flatMap(m -> Message.getJson(j -> j.getString(key), m));

        Function<String, Optional<Integer>> getConfigInt =
            key -> config.flatMap(m -> Message.getInt(key, m));

        Optional<Integer> cryptoId = getConfigInt.apply("cryptoId");

        Optional<Integer> signatureImageIntervalMillis = 
            getConfigInt.apply("signatureImageIntervalMillis");

        var useDocSign = getConfigString.apply("signMode")
                               .map(SignSocket::shallSignInDocument).orElse(false);

        Optional<String> afterSignMode = getConfigString.apply("afterSignMode");

        // Lines are joined with <br>, and one leading <br> is removed. For example, ["", "A", "B"]
        // gives "<br>A<br>B" and then "A<br>B".
        Optional<String> textLines = getConfigArray.apply("textLines")
          .flatMap(Message::getStringArray)
          .map(lines -> 
                String.join("<br>", lines).replaceFirst("^<br>", "")
          );

        config
          .flatMap(m -> Message.getJson(j -> j.getJSONArray("buttonConfigs"), m))
          .ifPresent(SignSession.ButtonControl::adoptButtonConfig);
        
        var isOldWebSo      = config.isEmpty();
        // Only the old mode asks SignResource whether to fetch ESO XML; with a config, the text
        // lines come from the config alone.
        var getEsoXml       = isOldWebSo && SignResource.getEsoXml();
        var sign            = (Consumer<Optional<String>>) mayTextLines -> SignSession
                                                                 .sign(signSession, 
                                                                                       signatureTimeout, 
                                                                                       withHashDialog, 
                                                                                       x, 
                                                                                       y, 
                                                                                       width, 
                                                                                       height, 
                                                                                       resolution, 
                                                                                       page, 
                                                                                       cryptoId, 
                                                                                       signatureImageIntervalMillis, 
                                                                                       useDocSign, 
                                                                                       afterSignMode, 
                                                                                       mayTextLines, 
                                                                                       isOldWebSo);
        
        if (getEsoXml) {
            // The text lines come from parsing the XML handed to the callback; unparsable XML
            // signs with no text lines.
            SignSession.getEsoXml(esoXml -> sign.accept(parseEsoXml(esoXml)));
        } else {
            sign.accept(textLines);
        }
        
        return respondOk(messageId);
    }
    

    /**
     * Null, the literal "null" and blank input give empty. Otherwise it takes the text of every
     * Text element at any depth, joins them with <br> and strips one leading <br>. For example,
     * <r><Text>A</Text><Text>B</Text></r> gives "A<br>B". No Text elements or a parse error also
     * give empty.
     */
    static Optional<String> parseEsoXml(String esoXml) {
        if (null != esoXml && ! esoXml.equals("null") && ! esoXml.isBlank()) {
            try {
                SAXBuilder saxBuilder = new SAXBuilder();
                // external entities and DTDs are never resolved
                saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                saxBuilder.setExpandEntities(false);
                // getBytes with a charset name can throw UnsupportedEncodingException, an
                // IOException, which the catch below covers.
                Document document = saxBuilder.build(new ByteArrayInputStream(esoXml.getBytes("UTF-8")));
                XPathExpression<Object> xpath = XPathFactory.instance().compile("//Text");
                List<Object> textLinesList = xpath.evaluate(document);
                ArrayList<String> lines = new ArrayList<>();
                textLinesList.forEach(e -> lines.add(((Element) e).getValue()));
                return textLinesList.isEmpty() ? Optional.empty() : Optional.of(String.join("<br>", lines).replaceFirst("^<br>", ""));
            } catch (IOException | JDOMException ex) {
                // ignore
            }            
        }
        return Optional.empty();
    }
    
    /**
     * Only the exact string "inDoc" selects in-document signing; every other mode gives false.
     */
    private static boolean shallSignInDocument(String signMode) {
        switch (signMode) {
        case "inDoc": return true;
        case "standard ": 
        default: return false;
        }
    }

    
    /**
     * Each number is narrowed to a byte through Double.byteValue, so values above 127 wrap. For
     * example, 200.0 becomes -56 and 255.0 becomes -1. A missing array gives empty.
     */
    private Optional<byte[]> getOctetsFromJsonDoubleArray(JSONObject data) {
        return getJsonArray("darray", data).map(octetsAsDoubles -> {
            byte[] octets = new byte [octetsAsDoubles.length()];
            for (int i = 0; i < octetsAsDoubles.length(); ++i) {
                Double d = octetsAsDoubles.getDouble(i);
                octets[i] = d.byteValue();
            }
            return octets;
        });
    }
    
    /**
     * Takes a JSON array under key. Otherwise it parses a string under "darray" as JSON array
     * text, such as "[1,2]".
     */
    private static Optional<JSONArray> getJsonArray(String key, JSONObject data) {
        return Message.getJson(j -> j.getJSONArray(key), data)
          .or(() -> Message.getJson(j -> j.getString("darray"), data).map(JSONArray::new));
    }
    
    private Void restart() {
        return close();
    }

    private Void respondOk(Optional<String> messageId) {
        return respond(messageId, "ok");
    }
    
    /**
     * Chosen at compile time for Map arguments such as getDeviceInfo; org.json turns the map into
     * a nested object.
     */
    private Void respond(Optional<String> messageId, Map<?, ?> ret) {
        var data = new JSONObject();
        data.put("ret", ret);
        
        respond(data, messageId);
        return null;
    }
    
    /**
     * Uses its own logger, so the image data is never written to the log, only the session id.
     */
    Void respondSignatureImage(Optional<String> messageId, String signatureImage) {
        return respond((s, e) -> {
            String sessionId = this.session.map(Session::getId).orElse("unknown");
            logger.info(">" + sessionId + ": The signature image." , sessionId);
        }, messageId, signatureImage);
    }
    
    @SuppressWarnings("NestedAssignment")
    private Void respond(LogMessage log, Optional<String> messageId, Object ret) {
        var data = new JSONObject();
        data.put("ret", ret);
        
        respond(log, data, messageId);
        return null;
    }
    
    private Void respond(Optional<String> messageId, Object ret) {
        var data = new JSONObject();
        data.put("ret", ret);
        
        respond(data, messageId);
        return null;
    }
    
    /**
     * Builds the envelope {"type":"response","data":{"ret":...},"messageId":...}; the messageId is
     * left out when the request had none.
     */
    private void respond(LogMessage log, JSONObject data, Optional<String> messageId) {
        var event = new JSONObject();
        event.put("type", "response");
        event.put("data", data);
        
        messageId.ifPresent(m -> event.put("messageId", m));
        
        sendMessage(log, event);
    }
    
    private void respond(JSONObject data, Optional<String> messageId) {
        respond(logSend(), data, messageId);
    }
    
    /**
     * Produces lines such as "<abc, 7: {...}". Responses typed onAppletGetImageResponse are logged
     * as "An image." instead of their content.
     */
    private static void logMessage(String prefix, Session session, JSONObject message) {
        Optional<String> messageId = Message.getMessageId(message);
        
        var isImageResponse = Message.getMessageType(message)
          .map(t -> Message.Type.onAppletGetImageResponse == t).orElse(false);
        
        var logMessage = prefix + session.getId() 
          + messageId.map(x -> ", " + x).orElse("")
          + ": "
          + (isImageResponse ? "An image." : message.toString());
        
        logger.info(logMessage);
    }
    
    /**
     * Lets each response choose how it is logged; respondSignatureImage uses this to keep image
     * data out of the log.
     */
    private interface LogMessage { void log(Session session, JSONObject message); }
    
}
