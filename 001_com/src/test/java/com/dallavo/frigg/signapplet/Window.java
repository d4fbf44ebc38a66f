/*
 * A page window for the applet tests. It records each call with its arguments and lets a test wait
 * for one call of a given name and take it out. For image requests whose second argument is 2, it
 * answers with a base64 PNG page. The pad's input script is written to a file named by the
 * PAD_INPUT environment variable.
 */
package com.dallavo.frigg.signapplet;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import netscape.javascript.JSObject;

/**
 * The page's window as an applet sees it: it keeps the calls it gets and answers the requests for
 * page images with a white page.
 */
public class Window extends JSObject {

    public static final Path PAD_INPUT = Paths.get(System.getenv("PAD_INPUT"));

    /**
     * Applet threads write to this list while the test thread reads and prunes it, hence a
     * copy-on-write list.
     */
    public final List<Object[]> calls = new CopyOnWriteArrayList<>();

    public static void pad(String input) throws IOException {
        Files.writeString(PAD_INPUT, input);
    }

    @Override
    public Object call(String name, Object... args) {
        // Slot 0 holds the name and the arguments follow it, so a call with two arguments gives an
        // array of three. A null argument array gives just the name.
        Object[] call = new Object[1 + (args == null ? 0 : args.length)];
        call[0] = name;
        if (args != null) System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        if (name.equals("onStaticAppletGetImage") && Integer.valueOf(2).equals(args[1])) {
            BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = page.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 600, 800);
            g.setColor(Color.RED);
            g.fillRect(0, 0, 600, 100);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(page, "png", png);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return Base64.getEncoder().encodeToString(png.toByteArray());
        }
        return null;
    }

    /** The first call of the given name not yet awaited, its name first and then its arguments. */
    public Object[] await(String name, int timeoutMs) throws InterruptedException {
        // Polls every 10 ms until the deadline. remove returns true only once for each array, so
        // no two waiters can take the same call.
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (Object[] call : calls) {
                if (name.equals(call[0]) && calls.remove(call)) return call;
            }
        }
        // Asserting that null is non-null always fails, so a timeout ends in an AssertionError,
        // which comes turns into false.
        assertNotNull(null, "no call of " + name);
        return null;
    }

    public boolean comes(String name, int timeoutMs) throws InterruptedException {
        try {
            await(name, timeoutMs);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /**
     * The MIME decoder skips any line breaks the base64 text contains.
     */
    public static BufferedImage png(String base64) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
    }

    @Override
    public Object eval(String s) {
        return null;
    }

    @Override
    public Object getMember(String name) {
        return null;
    }

    @Override
    public void setMember(String name, Object value) {
    }

    @Override
    public void removeMember(String name) {
    }

    @Override
    public Object getSlot(int index) {
        return null;
    }

    @Override
    public void setSlot(int index, Object value) {
    }
}
