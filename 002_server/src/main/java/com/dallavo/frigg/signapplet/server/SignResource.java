/*
 * Looks up named classpath resources and derives server settings from them: a TrueType font, a
 * PKCS#12 file path, the web root, a keystore, a version string and a plain-text "features"
 * resource. The features text is read and then parsed line by line, either as key=value pairs or
 * by a case-insensitive substring test for flag features. Several lookups cache their result in
 * static Optional fields. Because Optional.or leaves an empty field empty, a failed lookup is
 * retried on the next call, and only a found value is kept.
 */
package com.dallavo.frigg.signapplet.server;

import java.awt.Font;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.util.resource.Resource;

class SignResource {

    private static Optional<Font> openSans = Optional.empty();
    private static Optional<String> _features = Optional.empty();

    private enum Feature {
        /**
         * Each constant carries the text that useFeature searches for in the features resource;
         * here that text equals the constant's own name.
         */
        getEsoXml("getEsoXml"), skipButtonControl("skipButtonControl"), managerPort("managerPort");
        String name;
        Feature(String name) {
            this.name = name;
        }
    }

    static Optional<Resource> getResource(String name) {
        return getResourceUrl(name).flatMap(r -> F.tryFT(() -> Resource.newResource(r)));
    }

    private static Optional<URL> getResourceUrl(String name) {
        // Uses the class loader of SignServer and takes the first of possibly several resources
        // with that name on the classpath.
        return SignServer.class.getClassLoader().resources(name).findFirst();
    }

    private static Optional<Font> getOpenSansFontNow() {
        return getResource("openSans/OpenSans-VariableFont_wdth,wght.ttf")
            .flatMap(r -> F.tryFT(() -> {
                try (var stream = r.getInputStream()) {
                    return Font.createFont(Font.TRUETYPE_FONT, stream);
                }
            }));
    }

    static Optional<Font> getOpenSansFont() {
        openSans = openSans.or(SignResource::getOpenSansFontNow);
        return openSans;
    }

    static Optional<Path> getSignKeyP12() {
        return getResourceUrl("signKey.p12")
            .flatMap(r -> F.tryFT(() -> Paths.get(r.toURI())))
            .flatMap(x -> x.toFile().exists() ? Optional.of(x) : Optional.empty());
    }

    static boolean getEsoXml() {
        return useFeature(Feature.getEsoXml);
    }

    private final static String WHITE_SPACE = "\\s*";
    private final static String INT_GROUP = "(\\d+)";
    /**
     * Matches a whole line such as "  managerPort = 8080" and captures only the digits (8080); a
     * sign or any other text makes the line fail to match.
     */
    final static Pattern managerPortPattern = Pattern.compile(WHITE_SPACE + "managerPort" + WHITE_SPACE + "=" + WHITE_SPACE + INT_GROUP);

    // this form exists to permit pulling different keys
    static Optional<Integer> getIntFeature(String key, String features) {
        // we need to reconstruct pattern in order to choose key.
        Pattern pattern = Pattern.compile(WHITE_SPACE + key + WHITE_SPACE + "=" + WHITE_SPACE + INT_GROUP);
        // The key goes into the regex as written, so a key that contains regex metacharacters is
        // matched as a pattern, not literally.
        return getIntFeature(pattern,features);
    }

    static Optional<Integer> getIntFeature(Pattern intPattern, String features) {
        // Splits on LF or CRLF, and each line must match as a whole; the first line that matches
        // and parses wins, and later duplicates of the key are ignored.
        return Stream.of(features)
            .flatMap(x -> Stream.of(x.split("\\r?\\n")))
            .flatMap(x -> {
                Matcher matcher = intPattern.matcher(x);
                return matcher.matches() ? F.parseInt(matcher.group(1)).stream() : Stream.empty();
        }).findFirst();
    }

    static Optional<String> getTextFeature(String key, String features) {
        // The value is one run of non-space characters reaching the line end, so "managerAddress =
        // host:9000" gives "host:9000", while a value with an inner or trailing space gives no
        // match.
        Pattern pattern = Pattern.compile(WHITE_SPACE + key + WHITE_SPACE + "=" + WHITE_SPACE + "(\\S+)$");
        return getTextFeature(pattern,features);
    }

    // accepts an already compiled pattern so it can be reused.
    static Optional<String> getTextFeature(Pattern textPattern, String features) {
        return Stream.of(features)
            .flatMap(x -> Stream.of(x.split("\\r?\\n")))
            .flatMap(x -> {
                Matcher matcher = textPattern.matcher(x);
                return matcher.matches() ? Stream.of(matcher.group(1)) : Stream.empty();
            }).findFirst();
    }

    static Optional<String> features() {
        _features = _features.or(() -> getTextResource("features"));
        return _features;
    }

    static boolean skipButtonControl() {
        return useFeature(Feature.skipButtonControl);
    }

    private static boolean useFeature(Feature feature) {
        // A flag counts as set when its name appears anywhere in the features text, ignoring case;
        // a missing features resource turns every flag off.
        return features().map(x -> x.toLowerCase().contains(feature.name.toLowerCase())).orElse(false);
    }

    static Optional<String> managerAddress() {
        return features().flatMap(x -> getTextFeature("managerAddress", x));
    }

    static Optional<String> getTextResource(String name) {
        return getResource(name).flatMap(x -> {
            try (var stream = x.getInputStream()) {
                // Decodes with the platform default charset and returns empty on a read error; the
                // trim keeps trailing line breaks away from the parsers.
                return Optional.of(new String(stream.readAllBytes()));
            } catch (IOException ex) {
                return Optional.empty();
            }
        }).map(String::trim);
    }

    static Optional<URL> getWebRoot() {
        return getResourceUrl("index.html");
    }

    private static Optional<Resource> signsocket_keystore = Optional.empty();

    static Optional<Resource> getKeyStore() {
        signsocket_keystore = signsocket_keystore.or(() -> getResource("signsocket_keystore"));
        return signsocket_keystore;
    }

    private static Optional<String> _version = Optional.empty();

    public static String getVersion() {
        _version = _version.or(() -> getTextResource("version"));
        // Falls back to a fixed default when no version resource is found; the default is not
        // cached, so the lookup repeats on each call.
        return _version.orElse("2.0.0");
    }
}
