/*
 * Stand-in: the one plain signature pad behind every pad API stand-in in stubs/ (no real pad is
 * here). It is present when the environment variable PAD_INPUT names a file, and replays that
 * file's [sign], [hash] and [view] lines; README.md describes the format. Everything it computes
 * comes from the input and a key pair made when it is opened.
 */
package com.so.net;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.imageio.ImageIO;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class StandInPad {

    public static final int VENDOR_ID = 0x22c9;
    public static final int DISPLAY_WIDTH = 800;
    public static final int DISPLAY_HEIGHT = 430;
    public static final int PEN_PRESSURE = 512;
    private static final int PAUSE_MS = 15;
    private static final int BUTTON_PAUSE_MS = 100;
    private static final byte[] SHA256_DIGEST_INFO = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48,
        0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
    private static final AtomicInteger shown = new AtomicInteger();

    public final String serial;
    public final int productId;
    private final Optional<Path> screen;
    private KeyPair keyPair;
    private X509Certificate certificate;

    /** The strokes of the current capture, in display pixels. */
    public final List<List<Point>> strokes = new CopyOnWriteArrayList<>();
    /** x, y, pressure and milliseconds since the capture started, one entry a sample. */
    public final List<int[]> samples = new CopyOnWriteArrayList<>();
    private volatile long captureStart = System.currentTimeMillis();

    /** What a replayed line does on the pad. */
    public interface Events {
        void point();
        void penUp();
        void button(String kind);
        void unplug();
    }

    private StandInPad(Map<String, List<String>> input) {
        Map<String, String> pad = new HashMap<>();
        for (String line : input.getOrDefault("pad", List.of())) {
            String[] kv = line.split("=", 2);
            if (kv.length == 2) pad.put(kv[0].trim(), kv[1].trim());
        }
        serial = pad.getOrDefault("serial", "SO-0000");
        productId = Integer.decode(pad.getOrDefault("product", "0x0C01"));
        screen = Optional.ofNullable(pad.get("screen")).map(Paths::get);
    }

    /** The pad, when PAD_INPUT names a readable file. */
    public static Optional<StandInPad> find() {
        return read().map(StandInPad::new);
    }

    private static Optional<Map<String, List<String>>> read() {
        String name = System.getenv("PAD_INPUT");
        if (name == null) return Optional.empty();
        try {
            Map<String, List<String>> sections = new HashMap<>();
            String section = "";
            for (String raw : Files.readAllLines(Paths.get(name))) {
                String line = raw.replaceFirst("#.*", "").trim();
                if (line.startsWith("[") && line.endsWith("]")) section = line.substring(1, line.length() - 1).trim();
                else if (!line.isEmpty()) sections.computeIfAbsent(section, k -> new ArrayList<>()).add(line);
            }
            return Optional.of(sections);
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** Makes the pad's key pair and a certificate for it that names the serial. */
    public StandInPad open() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=Signature pad " + serial + ",SERIALNUMBER=" + serial);
            long now = System.currentTimeMillis();
            certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                    name, BigInteger.valueOf(now), new Date(now), new Date(now + 365L * 24 * 3600 * 1000), name,
                    keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
            return this;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int generation() {
        return productId >> 8;
    }

    public boolean isColor() {
        return generation() == 6 || generation() == 12 || generation() == 13;
    }

    public String productName() {
        return "Signature pad G" + generation();
    }

    public KeyPair keyPair() {
        return keyPair;
    }

    public X509Certificate certificate() {
        return certificate;
    }

    /** Signs with the given key and certificate instead of the pad's own. */
    public void useKey(KeyPair keyPair, X509Certificate certificate) {
        this.keyPair = keyPair;
        this.certificate = certificate;
    }

    /**
     * Starts a capture: replays [sign] on a thread of its own while running holds, then, when the
     * strokes drew something and finishAfterMs is above 0, tells finished once the pen has been
     * lifted that long and running still holds.
     */
    public void capture(Events events, BooleanSupplier running, int finishAfterMs, Runnable finished) {
        strokes.clear();
        samples.clear();
        captureStart = System.currentTimeMillis();
        thread(() -> {
            replay("sign", events, running);
            if (strokes.isEmpty() || finishAfterMs <= 0) return;
            pause(finishAfterMs);
            if (running.getAsBoolean()) finished.run();
        });
    }

    /**
     * Replays one section of a fresh read of the input while running holds, with a short pause
     * after each point and a longer one after each button.
     */
    public void replay(String section, Events events, BooleanSupplier running) {
        List<String> lines = read().map(s -> s.getOrDefault(section, List.<String>of())).orElse(List.of());
        for (String line : lines) {
            String[] words = line.split("\\s+");
            if (!running.getAsBoolean()) return;
            switch (words[0]) {
                case "stroke":
                    List<Point> stroke = new CopyOnWriteArrayList<>();
                    strokes.add(stroke);
                    Point p = null;
                    for (int k = 1; k < words.length && running.getAsBoolean(); k++) {
                        String[] xy = words[k].split(",");
                        p = new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
                        stroke.add(p);
                        sample(p, PEN_PRESSURE);
                        events.point();
                        pause(PAUSE_MS);
                    }
                    if (p != null) sample(p, 0);
                    events.penUp();
                    break;
                case "button":
                    events.button(words.length > 1 ? words[1] : "");
                    pause(BUTTON_PAUSE_MS);
                    break;
                case "unplug":
                    events.unplug();
                    return;
                default:
                    break;
            }
        }
    }

    private void sample(Point p, int pressure) {
        samples.add(new int[]{p.x, p.y, pressure, (int) (System.currentTimeMillis() - captureStart)});
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The strokes drawn at width x height, scaled from a display of displayWidth x displayHeight. */
    public BufferedImage drawSignature(int width, int height, int displayWidth, int displayHeight, Color background) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setBackground(background);
        g.clearRect(0, 0, width, height);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0, 0, 128));
        g.setStroke(new BasicStroke(Math.max(2f, width / (float) displayWidth * 2f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.scale(width / (double) displayWidth, height / (double) displayHeight);
        for (List<Point> stroke : strokes) {
            for (int k = 0; k < stroke.size(); k++) {
                Point a = stroke.get(Math.max(0, k - 1));
                Point b = stroke.get(k);
                g.drawLine(a.x, a.y, b.x, b.y);
            }
        }
        g.dispose();
        return image;
    }

    /** The samples as big-endian ints: x, y, pressure, time. */
    public byte[] bioData() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (int[] s : samples) for (int v : s) out.writeInt(v);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** What the pad tells of itself and its key for a notary. */
    public String notaryInfo() {
        return "serial=" + serial + ";product=0x" + Integer.toHexString(productId)
                + ";key=" + java.util.Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /** A PKCS#1 signature by the pad's key over the given SHA-256 hash. */
    public byte[] signHash(byte[] hash) {
        try {
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(SHA256_DIGEST_INFO);
            signature.update(hash);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh AES key encrypted to the pad's key: 256 bytes. */
    public byte[] encryptedAesKey() {
        try {
            KeyGenerator aes = KeyGenerator.getInstance("AES");
            aes.init(256);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
            return rsa.doFinal(aes.generateKey().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes an image that the pad is given to show to the screen folder, when one is set. */
    public void show(String what, BufferedImage image) {
        screen.ifPresent(dir -> {
            try {
                Files.createDirectories(dir);
                ImageIO.write(image, "png", dir.resolve(String.format("%03d-%s.png", shown.incrementAndGet(), what)).toFile());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Runs a pad activity on a thread of its own, as a device would. */
    public static void thread(Runnable activity) {
        Thread thread = new Thread(activity, "stand-in pad");
        thread.setDaemon(true);
        thread.start();
    }
}
