/*
 * Stand-in for the pad maker's pad API, com.so.net.DeviceApi, which no registry serves. It holds
 * only the members that the sign server's SignSession calls, and drives the plain stand-in pad of
 * StandInPad instead of a real one: no driver, no USB.
 */
package com.so.net;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class DeviceApi {

    private static final Device.Display.Size display = new Device.Display.Size(StandInPad.DISPLAY_WIDTH, StandInPad.DISPLAY_HEIGHT);
    private static final Device.Display.SizeF pixelSize = new Device.Display.SizeF(0.2, 0.2);

    private static volatile Optional<StandInPad> pad = Optional.empty();
    /** Counts the pad's modes: an activity of the pad runs while the mode it started in lasts. */
    private static final AtomicInteger mode = new AtomicInteger();
    private static volatile boolean viewing;

    private static volatile Runnable signStarted = () -> {};
    private static volatile Runnable signFinished = () -> {};
    private static volatile Runnable disconnect = () -> {};
    private static volatile SignImageChanged.Callback imageChanged = () -> {};
    private static volatile Button.Callback buttonCallback = e -> {};
    private static volatile boolean signFinishedEnabled = true;
    private static volatile int signFinishedTimeout = 3000;
    private static volatile int imageThrottle = 0;
    private static volatile Color background = Color.WHITE;
    private static volatile byte[] signedHash = new byte[0];
    private static volatile Map<Button.Bar.Mode, Button.Bar> bars = Button.Bar.defaults();
    /** Gives a pad the sign key set from a PKCS#12 file, if one is. */
    private static volatile Consumer<StandInPad> signKey = p -> {};

    private DeviceApi() {}

    public enum Filter { StepOver }

    public enum SignatureMode { Standard, SignInDocument }

    public static void load() {}

    public static List<Device.Name> enumerateDevices(Filter filter) {
        return StandInPad.find().map(p -> List.of(new Device.Name(p.serial, p.productName()))).orElse(List.of());
    }

    public static void setDevice(Device.Name name) {
        enterMode();
        pad = StandInPad.find().filter(p -> p.serial.equals(name.serial)).map(StandInPad::open);
        pad.ifPresent(signKey);
        bars = Button.Bar.defaults();
    }

    private static int enterMode() {
        viewing = false;
        return mode.incrementAndGet();
    }

    private static boolean connected(int own) {
        return pad.isPresent() && mode.get() == own;
    }

    public static void setCustomerLogoMode() {
        enterMode();
    }

    public static boolean setSignatureRectangle() {
        return pad.isPresent();
    }

    public static boolean setSignatureRectangle(SignatureRectangle rectangle) {
        return pad.isPresent();
    }

    public static void setSignBackground(BufferedImage image, int page, int numberOfPages) {
        pad.ifPresent(p -> p.show("sign-" + page + "-of-" + numberOfPages, image));
    }

    /** Replays the input's [sign] lines; the pen lifted for the time-out finishes the signature. */
    public static void startSignatureMode(SignatureMode signatureMode) {
        pad.ifPresent(p -> {
            int own = enterMode();
            long[] lastImage = {0};
            p.capture(new Events(own) {
                @Override
                public void point() {
                    if (p.samples.size() == 1) signStarted.run();
                    if (imageThrottle <= System.currentTimeMillis() - lastImage[0]) {
                        lastImage[0] = System.currentTimeMillis();
                        imageChanged.call();
                    }
                }

                @Override
                public void penUp() {
                    imageChanged.call();
                }
            }, () -> connected(own), signFinishedEnabled ? signFinishedTimeout : 0, () -> {
                if (signFinishedEnabled) signFinished.run();
            });
        });
    }

    public static void stopSignatureCapture() {
        enterMode();
    }

    /** Buttons and the pad pulled out, as every replayed section reports them. */
    private static class Events implements StandInPad.Events {
        final int own;

        Events(int own) {
            this.own = own;
        }

        @Override
        public void point() {}

        @Override
        public void penUp() {}

        @Override
        public void button(String kind) {
            buttonCallback.call(new Button.Event(Button.Kind.of(kind)));
        }

        @Override
        public void unplug() {
            pad = Optional.empty();
            enterMode();
            disconnect.run();
        }
    }

    public static final class Device {
        private Device() {}

        public static final class Name {
            final String serial;
            final String product;

            Name(String serial, String product) {
                this.serial = serial;
                this.product = product;
            }

            @Override
            public String toString() {
                return product + " " + serial;
            }
        }

        public static final class Display {
            private Display() {}

            public static final class Size {
                public final int width;
                public final int height;

                public Size(int width, int height) {
                    this.width = width;
                    this.height = height;
                }
            }

            public static final class SizeF {
                public final double width;
                public final double height;

                public SizeF(double width, double height) {
                    this.width = width;
                    this.height = height;
                }
            }

            public static Optional<Size> getSizeSansBar() {
                return pad.map(p -> display);
            }

            /** Millimetres a pixel. */
            public static Optional<SizeF> getPixelSize() {
                return pad.map(p -> pixelSize);
            }
        }

        public static final class Features {
            private Features() {}

            /** The stand-in reports no colour feature: colour follows from the product id. */
            public static Optional<Integer> colorDevice() {
                return Optional.empty();
            }
        }

        public static final class Info {
            private Info() {}

            public static Optional<Integer> getVendorId() {
                return pad.map(p -> StandInPad.VENDOR_ID);
            }

            public static Optional<Integer> getProductId() {
                return pad.map(p -> p.productId);
            }

            public static Optional<String> getFirmwareVersion() {
                return pad.map(p -> p.generation() + ".0");
            }

            public static Optional<String> getProductName() {
                return pad.map(StandInPad::productName);
            }

            public static Optional<String> getSerialNumber() {
                return pad.map(p -> p.serial);
            }
        }

        public static final class State {
            private State() {}

            public static Optional<Integer> getOpenState() {
                return pad.map(p -> 1);
            }
        }
    }

    public static final class BlackAndWhitePad {
        private BlackAndWhitePad() {}

        public static boolean clearLcd() {
            return pad.isPresent();
        }

        public static boolean setSignText(String text, int fontSize) {
            return pad.isPresent();
        }
    }

    public static final class Button {
        private Button() {}

        public enum Kind {
            Ok, Cancel, Repeat, Rotate, Rotate90, Prev, Next, ZoomIn, ZoomOut, StartSignature, Unknown;

            static Kind of(String name) {
                return Stream.of(values()).filter(k -> k.name().equalsIgnoreCase(name)).findFirst().orElse(Unknown);
            }
        }

        public interface Callback {
            void call(Event event);
        }

        public static final class Event {
            public final Kind kind;

            Event(Kind kind) {
                this.kind = kind;
            }
        }

        public static void setCallback(Callback callback) {
            buttonCallback = callback;
        }

        public static final class Config {
            public final Kind kind;
            private Optional<Boolean> enabled = Optional.empty();
            private Optional<Boolean> visible = Optional.empty();
            private Optional<Color> color = Optional.empty();

            Config(Kind kind) {
                this.kind = kind;
            }

            public Optional<Boolean> getEnabled() {
                return enabled;
            }

            public Optional<Boolean> getVisible() {
                return visible;
            }

            public Optional<Color> getColor() {
                return color;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = Optional.of(enabled);
            }

            public void setVisible(boolean visible) {
                this.visible = Optional.of(visible);
            }

            public void setColor(Color color) {
                this.color = Optional.of(color);
            }
        }

        /** The pad's button bar of one mode; its configs keep what they are set to. */
        public static final class Bar {
            public enum Mode { Signature, DocSign, DocView }

            public final Mode mode;
            public final List<Config> configs;

            private Bar(Mode mode, Kind... kinds) {
                this.mode = mode;
                this.configs = Stream.of(kinds).map(Config::new).collect(Collectors.toUnmodifiableList());
            }

            static Map<Mode, Bar> defaults() {
                Map<Mode, Bar> bars = new EnumMap<>(Mode.class);
                bars.put(Mode.Signature, new Bar(Mode.Signature, Kind.Cancel, Kind.Repeat, Kind.Ok));
                bars.put(Mode.DocSign, new Bar(Mode.DocSign, Kind.Prev, Kind.Next, Kind.Cancel, Kind.Repeat, Kind.Ok, Kind.Rotate));
                bars.put(Mode.DocView, new Bar(Mode.DocView,
                        Kind.Prev, Kind.Next, Kind.ZoomIn, Kind.ZoomOut, Kind.Rotate, Kind.StartSignature));
                return bars;
            }

            public static Optional<Bar> get(Mode mode) {
                return pad.map(p -> bars.get(mode));
            }

            public boolean set() {
                return pad.isPresent();
            }
        }
    }

    public static final class SignStarted {
        private SignStarted() {}

        public static void set(Runnable callback) {
            signStarted = callback;
        }
    }

    public static final class SignFinished {
        private SignFinished() {}

        public static void set(Runnable callback) {
            signFinished = callback;
        }

        public static void setTimeout(int milliSeconds) {
            signFinishedTimeout = milliSeconds;
        }

        public static void enable() {
            signFinishedEnabled = true;
        }

        public static void disable() {
            signFinishedEnabled = false;
        }
    }

    public static final class SignImageChanged {
        private SignImageChanged() {}

        public interface Callback {
            void call();
        }

        public static void set(Callback callback) {
            imageChanged = callback;
        }

        /** At most one image change each interval while the pen moves. */
        public static void setThrottle(int milliSeconds) {
            imageThrottle = milliSeconds;
        }
    }

    public static final class Disconnect {
        private Disconnect() {}

        public static void set(Runnable callback) {
            disconnect = callback;
        }
    }

    public static final class SignatureImage {
        private SignatureImage() {}

        public static void setBackgroundColor(Color color) {
            background = color;
        }

        public static Optional<BufferedImage> get(int width, int height) {
            return pad.map(p -> p.drawSignature(width, height, display.width, display.height, background));
        }
    }

    /** Where the pad takes the signature; the stand-in pad takes it anywhere on its display. */
    public static final class SignatureRectangle {
        private SignatureRectangle() {}

        public static SignatureRectangle of(int top, int left, int width, int height) {
            return new SignatureRectangle();
        }

        public SignatureRectangle withScrolling(Scrolling scrolling) {
            return this;
        }

        public static final class Scrolling {
            public enum Option { Scroll }

            public enum Correction { None }

            private Scrolling() {}

            public static Scrolling of(int x, int y) {
                return new Scrolling();
            }

            public Scrolling withOption(Option option) {
                return this;
            }

            public Scrolling withCorrection(Correction correction) {
                return this;
            }
        }
    }

    /** Document viewing: each page is shown; the input's [view] lines play when viewing begins. */
    public static final class DocumentViewing {
        private DocumentViewing() {}

        public static boolean start(BufferedImage page, int pageNumber, int numberOfPages) {
            return pad.map(p -> {
                p.show("view-" + pageNumber + "-of-" + numberOfPages, page);
                if (!viewing) {
                    int own = enterMode();
                    viewing = true;
                    StandInPad.thread(() -> p.replay("view", new Events(own), () -> connected(own)));
                }
                return true;
            }).orElse(false);
        }
    }

    /** The stand-in has no driver to certify: it refuses every driver XML certificate. */
    public static final class DriverXmlCertificate {
        private DriverXmlCertificate() {}

        public static boolean set(Path path) {
            return false;
        }
    }

    public static final class Crypto {
        private Crypto() {}

        public enum BioDataFormat { Base64EncodedNaturaSignV2Sequence }

        public static final class CryptoId {
            private final String description;
            private final int padCertLength;
            private final int padNotaryLength;

            CryptoId(String description, int padCertLength, int padNotaryLength) {
                this.description = description;
                this.padCertLength = padCertLength;
                this.padNotaryLength = padNotaryLength;
            }

            public Optional<String> getDescription() {
                return Optional.of(description);
            }

            public Optional<Integer> getPadCertLength() {
                return Optional.of(padCertLength);
            }

            public Optional<Integer> getPadNotaryLength() {
                return Optional.of(padNotaryLength);
            }
        }

        /** The outcome of the final hash: the button pressed on the pad, if it asked for one. */
        public static final class FinalDocumentHashResult {
            public final boolean buttonClicked;
            public final Button.Kind buttonKind;

            FinalDocumentHashResult(boolean buttonClicked, Button.Kind buttonKind) {
                this.buttonClicked = buttonClicked;
                this.buttonKind = buttonKind;
            }
        }

        public static final class SignKey {
            private SignKey() {}

            /** Replaces the key pair of the pad, open now or later, with the first key of a PKCS#12 file. */
            public static boolean setFromPkcs12(Path file, String password) {
                try (InputStream in = new FileInputStream(file.toFile())) {
                    KeyStore store = KeyStore.getInstance("PKCS12");
                    store.load(in, password.toCharArray());
                    String alias = store.aliases().nextElement();
                    PrivateKey key = (PrivateKey) store.getKey(alias, password.toCharArray());
                    X509Certificate certificate = (X509Certificate) store.getCertificate(alias);
                    signKey = p -> p.useKey(new KeyPair(certificate.getPublicKey(), key), certificate);
                    pad.ifPresent(signKey);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }

        public static List<CryptoId> getCryptoIds() {
            return pad.map(p -> List.of(new CryptoId("RSA-2048 " + p.serial,
                    encoded(p.certificate()).length, p.notaryInfo().length()))).orElse(List.of());
        }

        public static boolean setCryptoId(CryptoId cryptoId) {
            return pad.isPresent();
        }

        public static Optional<String> getCryptoIdInfo() {
            return pad.map(p -> getCryptoIds().size() + " crypto id: RSA-2048");
        }

        public static byte[] getNotaryKey() {
            return pad.map(p -> p.keyPair().getPublic().getEncoded()).orElse(new byte[0]);
        }

        public static Optional<Instant> getRtcTime() {
            return pad.map(p -> Instant.now());
        }

        public static Optional<String> getBioData(BioDataFormat format) {
            return pad.map(StandInPad::bioData).filter(b -> 0 < b.length).map(b -> Base64.getEncoder().encodeToString(b));
        }

        public static boolean setPreliminaryDocumentHash32(byte[] hash) {
            return pad.isPresent() && 32 == hash.length;
        }

        public static byte[] getEncryptedAesKey() {
            return pad.map(StandInPad::encryptedAesKey).orElse(new byte[0]);
        }

        /**
         * Signs the hash right away when skipConfirmation holds; else the pad shows it and waits
         * for a button from the input's [hash] lines, and signs on Ok.
         */
        public static void setFinalDocumentHash32Async(byte[] hash, boolean skipConfirmation,
                                                       Consumer<FinalDocumentHashResult> done) {
            signedHash = new byte[0];
            Optional<StandInPad> p = pad;
            int own = enterMode();
            StandInPad.thread(() -> {
                if (p.isEmpty() || skipConfirmation) {
                    p.ifPresent(q -> signedHash = q.signHash(hash));
                    done.accept(new FinalDocumentHashResult(false, Button.Kind.Unknown));
                    return;
                }
                Button.Kind[] pressed = {null};
                p.get().replay("hash", new Events(own) {
                    @Override
                    public void button(String kind) {
                        pressed[0] = Button.Kind.of(kind);
                    }
                }, () -> connected(own) && null == pressed[0]);
                if (Button.Kind.Ok == pressed[0]) signedHash = p.get().signHash(hash);
                if (connected(own)) done.accept(new FinalDocumentHashResult(null != pressed[0],
                        null == pressed[0] ? Button.Kind.Unknown : pressed[0]));
            });
        }

        public static byte[] getSignedDocumentHash() {
            return signedHash;
        }

        public static Optional<X509Certificate> getSignatureCertificate(boolean exportMode) {
            return pad.map(StandInPad::certificate);
        }

        public static Optional<String> getNotaryInfo() {
            return pad.map(StandInPad::notaryInfo);
        }

        private static byte[] encoded(X509Certificate certificate) {
            try {
                return certificate.getEncoded();
            } catch (Exception e) {
                return new byte[0];
            }
        }
    }
}
