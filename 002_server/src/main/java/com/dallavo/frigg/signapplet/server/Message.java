/*
 * Builds and reads the JSON messages exchanged with the other end. Every outgoing message is an
 * envelope {"type": ..., "data": {...}} whose data carries a fresh random messageId from
 * getMessageIdData, wrapped by buildMessage; typed builders add fields such as page geometry,
 * Config settings or button configs. The readers wrap org.json lookups so that missing keys or
 * wrong types give an empty Optional instead of a JSONException. Type maps wire names to
 * constants, and ButtonPredicate with filterButtonConfigs selects button configs by mode and kind.
 */
package com.dallavo.frigg.signapplet.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    private static final String BUTTON_CONFIGS = "buttonConfigs";

    private static final String CONFIG = "config";

    /**
     * Arguments become value0, value1 and so on in order, e.g. buildMessage("foo", new
     * Object[]{"a", 7}) gives data {"messageId": <uuid>, "value0": "a", "value1": 7}; a null array
     * adds only the messageId.
     */
    static JSONObject buildMessage(String message, Object[] arguments) {
        JSONObject data = getMessageIdData();
        putArguments(arguments, data);
        return buildMessage(message, data);
    }

    private static void putArguments(Object[] arguments, JSONObject data) throws JSONException {
        if (arguments != null) {
            for (int loop = 0; loop < arguments.length; loop++) {
                data.put("value" + loop, arguments[loop]);
            }
        }
    }

    /**
     * Each call yields a new random UUID string as messageId; toDataResponse instead takes an id
     * given by its caller.
     */
    static JSONObject getMessageIdData() {
        String messageId = UUID.randomUUID().toString();
        JSONObject data = new JSONObject();
        data.put("messageId", messageId);
        return data;
    }

    static JSONObject buildMessage(Type type, JSONObject data) {
        JSONObject event = new JSONObject();
        event.put("type", type.t);
        event.put("data", data);
        return event;
    }

    private static JSONObject buildMessage(String type, JSONObject data) {
        JSONObject event = new JSONObject();
        event.put("type", type);
        event.put("data", data);
        return event;
    }

    static Optional<JSONObject> getJsonObject(String tag, Optional<JSONObject> message) {
        return message.flatMap(m -> getJsonObject(tag, m));
    }

    static Optional<JSONObject> getJsonObject(String tag, JSONObject message) {
        // The has check avoids a JSONException for a missing key; a value that is present but not
        // an object still throws inside getJson and gives empty.
        return message.has(tag) ? getJson(j -> j.getJSONObject(tag), message) : Optional.empty();
    }

    static <T> Optional<T> getJson(Function<JSONObject, T> get, JSONObject data) {
        try {
            // Only JSONException is caught; a null result from the getter also gives empty.
            return Optional.ofNullable(get.apply(data));
        } catch (JSONException e) {
            return Optional.empty();
        }
    }

    static Optional<Integer> getInt(String key, JSONObject obj) {
        // Tries a JSON number first; failing that, a string whose digits are kept, so "8080" and
        // "port 8080" both give 8080. A string with no digits or an absent key gives empty.
        return getJson(j -> j.getInt(key), obj)
                .or(() -> getJson(j -> j.getString(key), obj).flatMap(F::parseInt));
    }

    static Optional<String> getMessageId(JSONObject m) {
        // Looks at the top level first, then recurses into the data object, so both
        // {"messageId":"a"} and {"type":"t","data":{"messageId":"a"}} give "a".
        return getJson(j -> j.getString("messageId"), m)
                .or(() -> getJsonObject("data", m).flatMap(Message::getMessageId))
                ;
    }

    static Optional<List<String>> getStringArray(JSONArray j) {
        ArrayList<String> acc = new ArrayList<>();
        // Non-string elements are skipped; an array with no strings, including an empty one, gives
        // empty rather than an empty list.
        j.iterator().forEachRemaining(o -> {
            if (o instanceof String) {
                acc.add((String) o);
            }
        });
        return acc.isEmpty() ? Optional.empty() : Optional.of(acc);
    }

    static Optional<String> getDataResponse(JSONObject message) {
        return getJsonObject("data", message).flatMap(data -> getJson(j -> j.getString("response"), data));
    }

    static Optional<JSONObject> getDataNode(String key, JSONObject message) {
        return getJsonObject("data", message).flatMap(data -> getJsonObject(key, data));
    }

    static JSONObject toDataResponse(String messageId, String response) {
        JSONObject data = new JSONObject();
        data.put("messageId", messageId);
        data.put("response", response);
        // The type "response" has no Type constant, so this uses the String overload of
        // buildMessage.
        return buildMessage("response", data);
    }

    static JSONObject start() {
        return typeMessage(Type.start);
    }

    static JSONObject executeDeviceSearch() {
        return typeMessage(Type.executeDeviceSearch);
    }

    static JSONObject getButtonEvents() {
        return typeMessage(Type.getButtonEvents);
    }

    static JSONObject getButtonConfigs() {
        return typeMessage(Type.getButtonConfigs);
    }

    static JSONObject setButtonConfigs(List<JSONObject> buttonConfigs) {
        JSONObject data = getMessageIdData();
        JSONArray arr = new JSONArray(buttonConfigs);
        data.put(BUTTON_CONFIGS, arr);
        return buildMessage(Type.setButtonConfigs, data);
    }

    /**
     * Keys from b replace those from a on a clash, e.g. merging {"x":1,"y":2} with {"y":3} gives
     * {"x":1,"y":3}.
     */
    private static JSONObject merge(JSONObject a, JSONObject b) {
        JSONObject c = new JSONObject();
        Consumer<JSONObject> append = other -> {
            for (var key : other.keySet()) {
                Optional.ofNullable(other.get(key)).ifPresent(x -> c.put(key, x));
            }
        };
        append.accept(a);
        append.accept(b);

        return c;
    }

    private static JSONObject typeMessage(Type messageType) {
        return buildMessage(messageType, getMessageIdData());
    }

    static Optional<Type> getMessageType(JSONObject message) {
        // Matching goes through Type.of, so "START" maps to Type.start; an unknown or missing type
        // gives empty.
        return getJson(j -> j.getString("type"), message)
                .flatMap(Type::of)
                ;
    }

    static JSONObject startSigning(Data d) {
        JSONObject data = getMessageIdData();

        // The field's left and top are sent under the keys x and y.
        data.put("page", d.pos.page);
        data.put("x", d.pos.left);
        data.put("y", d.pos.top);
        data.put("width", d.pos.width);
        data.put("height", d.pos.height);
        data.put("resolution", d.resolution);
        // signatureTimeout is left out when absent rather than sent as null.
        d.signatureTimeout.ifPresent(x -> data.put("signatureTimeout", x));

        data.put(CONFIG, d.config.toJson());

        return buildMessage(Type.startSigning, data);
    }

    static JSONObject startViewing(int pages, Optional<Config> config) {
        JSONObject data = getMessageIdData();
        data.put("pages", pages);
        // Without a config no config key is sent at all.
        config.ifPresent(c -> data.put(CONFIG, c.toJson()));

        return buildMessage(Type.startViewing, data);
    }

    static JSONObject startViewing(int pages) {
        return startViewing(pages, Optional.empty());
    }

    static ButtonPredicate anyButtonPredicate() {
        return (m, k) -> true;
    }

    static ButtonPredicate equalsButtonPredicate(String mode, String kind) {
        // Compares a button config's mode and kind with the given values; filterButtonConfigs
        // passes an empty string for a missing field, so m and k are never null there.
        return (m, k) -> m.equals(mode) && k.equals(kind);
    }

    static List<JSONObject> getJsonObjects(JSONArray jsonArray) {
        List<JSONObject> acc = new ArrayList<>();
        // Elements that are not JSON objects are dropped.
        jsonArray.forEach(x -> {
            if (x instanceof JSONObject) {
                acc.add((JSONObject) x);
            }
        });
        return acc;
    }

    private static Stream<JSONObject> filterButtonConfigs(ButtonPredicate predicate, List<JSONObject> buttonConfigs) {
        return buttonConfigs.stream().filter(x -> {
            // A missing or non-string kind or mode becomes "", so equalsButtonPredicate("", "")
            // selects configs that have neither.
            String kind = getJson(j -> j.getString("kind"), x).orElse("");
            String mode = getJson(j -> j.getString("mode"), x).orElse("");
            return predicate.f(mode, kind);
        });
    }

    static Stream<JSONObject> filterButtonConfigs(ButtonPredicate predicate, JSONArray buttonConfigs) {
        return filterButtonConfigs(predicate, getJsonObjects(buttonConfigs));
    }

    enum Type {
        executeDeviceSearch("executeDeviceSearch"),
        getButtonEvents("getButtonEvents"),
        getButtonConfigs("getButtonConfigs"),
        onAppletGetImageResponse("onAppletGetImageResponse"),
        onStaticAppletGetImage("onStaticAppletGetImage"),
        onStaticAppletCaptureStarted("onStaticAppletCaptureStarted"),
        onStaticAppletSignatureFinished("onStaticAppletSignatureFinished"),
        setButtonConfigs("setButtonConfigs"),
        start("start"),
        startSigning("startSigning"),
        startViewing("startViewing"),
        stopSigning("stopSigning")
        ;

        /**
         * Wire name of the constant, written to the type key of outgoing messages.
         */
        String t;

        Type(String text) {
            this.t = text;
        }

        static Optional<Type> of(String text) {
            for (Type type : values()) {
                // Returns the first constant whose wire name matches ignoring case.
                if (type.t.equalsIgnoreCase(text)) {
                    return Optional.of(type);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Page number and box of the field, copied into startSigning as page, x, y, width and height.
     */
    static class FieldPosition {

        final int page;
        final int left;
        final int top;
        final int width;
        final int height;

        public FieldPosition(int page, int left, int top, int width, int height) {
            this.page = page;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Immutable set of optional settings: each of... method returns a copy with one field set, and
     * toJson writes only the fields that are present.
     */
    static class Config {

        final Optional<Integer> cryptoId;

        final Optional<Integer> signatureImageIntervalMillis;

        final Optional<String> signMode;

        final Optional<String> afterSignMode;

        final Optional<JSONArray> textLines;

        final Optional<JSONArray> buttonConfigs;

        public Config(
                Optional<Integer> cryptoId,
                Optional<Integer> signatureImageIntervalMillis,
                Optional<String> signMode,
                Optional<String> afterSignMode,
                Optional<JSONArray> textLines,
                Optional<JSONArray> buttonConfigs) {
            this.cryptoId = cryptoId;
            this.signatureImageIntervalMillis = signatureImageIntervalMillis;
            this.signMode = signMode;
            this.afterSignMode = afterSignMode;
            this.textLines = textLines;
            this.buttonConfigs = buttonConfigs;
        }

        static Config of() {
            return new Config(
                    Optional.empty(),
                    Optional.empty(),
                    Optional.empty(),
                    Optional.empty(),
                    Optional.empty(),
                    Optional.empty());
        }

        Config ofSignMode(String signMode) {
            return new Config(
                    cryptoId,
                    signatureImageIntervalMillis,
                    Optional.of(signMode),
                    afterSignMode,
                    textLines,
                    buttonConfigs
            );
        }

        Config ofButtonConfigs(JSONArray buttonConfigs) {
            return new Config(
                    cryptoId,
                    signatureImageIntervalMillis,
                    signMode,
                    afterSignMode,
                    textLines,
                    Optional.of(buttonConfigs)
            );
        }

        /**
         * The array is converted to a JSONArray at once; a null array makes Optional.of throw.
         */
        Config ofTextLines(String[] textLines) {
            return new Config(
                    cryptoId,
                    signatureImageIntervalMillis,
                    signMode,
                    afterSignMode,
                    Optional.of(textLines).map(x -> new JSONArray(x)),
                    buttonConfigs
            );
        }

        /**
         * Absent fields leave no key, so Config.of().ofSignMode("m").toJson() gives
         * {"signMode":"m"}.
         */
        JSONObject toJson() {
            JSONObject dc = new JSONObject();
            cryptoId.ifPresent(x -> dc.put("cryptoId", x));
            signatureImageIntervalMillis.ifPresent(x -> dc.put("signatureImageIntervalMillis", x));
            signMode.ifPresent(x -> dc.put("signMode", x));
            afterSignMode.ifPresent(x -> dc.put("afterSignMode", x));
            textLines.ifPresent(x -> dc.put("textLines", x));
            buttonConfigs.ifPresent(x -> dc.put(BUTTON_CONFIGS, x));

            return dc;
        }
    }

    /**
     * Input for startSigning: field position, resolution, an optional timeout and the Config sent
     * under the config key.
     */
    static class Data {

        final FieldPosition pos;

        final int resolution;

        final Optional<Integer> signatureTimeout;

        final Config config;

        public Data(FieldPosition pos, int resolution, Optional<Integer> signatureTimeout, Config config) {
            this.pos = pos;
            this.resolution = resolution;
            this.signatureTimeout = signatureTimeout;
            this.config = config;
        }
    }

    interface ButtonPredicate {

        boolean f(String mode, String kind);
    }
}
