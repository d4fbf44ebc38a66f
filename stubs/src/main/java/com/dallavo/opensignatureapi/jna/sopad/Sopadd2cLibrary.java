/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.jna.sopad;

import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.so.net.StandInPad;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jopensignature.sign.Dimension;
import org.jopensignature.sign.DocumentRenderer;
import org.jopensignature.sign.Rectangle;

/**
 * The pad driver. INSTANCE is a Java object, not a DLL: its SOPAD functions drive the stand-in
 * pad, and the rest of the stand-in SDK reaches the pad through it.
 */
public class Sopadd2cLibrary {

    public static final Sopadd2cLibrary INSTANCE = new Sopadd2cLibrary();

    private static final int OPTIONS1_PAD_NOHASHCONFIRMATION = 128;
    private static final int SOPAD_DRV_LNG_MAPPED_PIXELSBUFFER = 33;
    /** Status bit of the final hash: the pad is done with it; the low bits tell the button. */
    private static final int HASH_DONE = 16;

    private volatile Optional<StandInPad> pad = Optional.empty();
    private volatile boolean available;
    private final Set<Integer> options1 = ConcurrentHashMap.newKeySet();
    /** Counts the pad's modes: an activity of the pad runs while the mode it started in lasts. */
    private final AtomicInteger mode = new AtomicInteger();
    private volatile boolean capturing;
    private volatile SoDeviceConfiguration.SignatureButtonsListener buttons;
    private volatile int hashStatus;
    private volatile byte[] signedHash = new byte[0];

    /** Opens the pad with the given serial. */
    public boolean SOPAD_setPadSettings(String identifier, String settings) {
        mode.incrementAndGet();
        pad = StandInPad.find().filter(p -> p.serial.equals(identifier)).map(StandInPad::open);
        available = pad.isPresent();
        return available;
    }

    /** False once the pad has been pulled out. */
    public boolean SOPAD_isPadavAvailable(String identifier) {
        return available && pad.map(p -> p.serial.equals(identifier)).orElse(false);
    }

    public void SOPAD_setDriverOptions1Flag(int flag, boolean set) {
        if (set) options1.add(flag);
        else options1.remove(flag);
    }

    public boolean SOPAD_SetLcdButtonOptions(int button, int options, int color, int textColor, int reserved) {
        return pad.isPresent();
    }

    public int SOPAD_GetDriverLong(int which) {
        return which == SOPAD_DRV_LNG_MAPPED_PIXELSBUFFER && capturing ? 1 : 0;
    }

    public boolean SOPAD_SetDriverLong(int which, int value) {
        return pad.isPresent();
    }

    public boolean SOPAD_SetPreliminaryDocumentHash(byte[] hash, int length) {
        return pad.isPresent();
    }

    public Pointer SOPAD_GetEncryptedAesKey(IntByReference length) {
        return memory(pad.map(StandInPad::encryptedAesKey).orElse(new byte[0]), length);
    }

    /**
     * Signs the hash at once when hash confirmation is switched off; else the pad waits for a
     * button of the input's [hash] lines and signs on Ok.
     */
    public boolean SOPAD_SetFinalDocumentHash(Pointer hash, int length) {
        byte[] finalHash = hash.getByteArray(0, length);
        Optional<StandInPad> p = pad;
        int own = mode.incrementAndGet();
        signedHash = new byte[0];
        hashStatus = 0;
        if (p.isEmpty()) return false;
        if (options1.contains(OPTIONS1_PAD_NOHASHCONFIRMATION)) {
            signedHash = p.get().signHash(finalHash);
            hashStatus = HASH_DONE | 1;
            return true;
        }
        StandInPad.thread(() -> p.get().replay("hash", new Events() {
            @Override
            public void button(String kind) {
                int code = List.of("Ok", "Repeat", "Cancel").indexOf(kind) + 1;
                if (code == 1) signedHash = p.get().signHash(finalHash);
                if (code != 0) hashStatus = HASH_DONE | code;
            }
        }, () -> available && mode.get() == own && hashStatus == 0));
        return true;
    }

    /** The signed hash, once the pad has signed; status tells where the pad is with it. */
    public Pointer SOPAD_GetSignedDocHash(IntByReference status, IntByReference length) {
        status.setValue(hashStatus);
        return memory(signedHash, length);
    }

    public Pointer SOPAD_GetDeviceCertificate(IntByReference length) {
        return memory(pad.map(p -> {
            try {
                return p.certificate().getEncoded();
            } catch (Exception e) {
                return new byte[0];
            }
        }).orElse(new byte[0]), length);
    }

    public Pointer SOPAD_GetDeviceNotaryInfo(IntByReference length) {
        return memory(pad.map(p -> p.notaryInfo().getBytes()).orElse(new byte[0]), length);
    }

    private static Pointer memory(byte[] bytes, IntByReference length) {
        length.setValue(bytes.length);
        if (bytes.length == 0) return null;
        Memory memory = new Memory(bytes.length);
        memory.write(0, bytes, 0, bytes.length);
        return memory;
    }

    /** The open pad. */
    public Optional<StandInPad> pad() {
        return pad;
    }

    public void setButtonsListener(SoDeviceConfiguration.SignatureButtonsListener listener) {
        buttons = listener;
    }

    /**
     * Replays the input's [sign] lines: the first point tells started, the buttons reach the
     * buttons listener, and the pen lifted for the time-out in milliseconds tells finished.
     * False when no pad is there.
     */
    public boolean startCapture(int timeout, Runnable started, Runnable finished) {
        Optional<StandInPad> p = pad;
        if (p.isEmpty() || !available) return false;
        int own = mode.incrementAndGet();
        capturing = true;
        p.get().capture(new Events() {
            @Override
            public void point() {
                if (p.get().samples.size() == 1) started.run();
            }

            @Override
            public void button(String kind) {
                SoDeviceConfiguration.SignatureButtonsListener listener = buttons;
                if (listener == null) return;
                if (kind.equals("Ok")) listener.onAccept();
                if (kind.equals("Repeat")) listener.onRepeat();
                if (kind.equals("Cancel")) listener.onCancel();
            }
        }, () -> available && mode.get() == own, timeout, finished);
        return true;
    }

    public void stopCapture() {
        mode.incrementAndGet();
        capturing = false;
    }

    /** The strokes of the capture on the display, or null before the first. */
    public BufferedImage signatureBitmap() {
        return pad.filter(p -> !p.strokes.isEmpty()).map(p -> p.drawSignature(StandInPad.DISPLAY_WIDTH,
                StandInPad.DISPLAY_HEIGHT, StandInPad.DISPLAY_WIDTH, StandInPad.DISPLAY_HEIGHT, Color.WHITE)).orElse(null);
    }

    /** The bio data of the capture: its samples and a fresh AES key encrypted to the pad's key. */
    public BioData bioData() {
        return pad.map(p -> {
            List<SOPAD_TDataFrameEx> frames = new ArrayList<>();
            int line = 0;
            for (int[] sample : p.samples) {
                SOPAD_TDataFrameEx frame = new SOPAD_TDataFrameEx();
                frame.x = sample[0];
                frame.y = sample[1];
                frame.z = sample[2];
                frame.FrameNumber = frames.size();
                frame.LineNumber = line;
                frame.timecode = sample[3];
                frames.add(frame);
                if (sample[2] == 0) line++;
            }
            return new BioData(p.encryptedAesKey(), frames.toArray(new SOPAD_TDataFrameEx[0]));
        }).orElse(null);
    }

    /**
     * Document viewing: shows the renderer's first page on the pad's screen, then its other pages
     * as the input's [view] lines press Next and Prev. A null renderer ends the viewing.
     */
    public void view(DocumentRenderer renderer) {
        Optional<StandInPad> p = pad;
        int own = mode.incrementAndGet();
        capturing = false;
        if (p.isEmpty() || renderer == null) return;
        StandInPad.thread(() -> {
            int[] page = {0};
            show(p.get(), renderer, 0);
            p.get().replay("view", new Events() {
                @Override
                public void button(String kind) {
                    int next = kind.equals("Next") ? page[0] + 1 : kind.equals("Prev") ? page[0] - 1 : page[0];
                    if (next != page[0] && 0 <= next && next < renderer.getTotalPageCount()) show(p.get(), renderer, page[0] = next);
                }
            }, () -> available && mode.get() == own);
        });
    }

    private static void show(StandInPad pad, DocumentRenderer renderer, int pageIndex) {
        Dimension size = renderer.getPageSize(pageIndex);
        BufferedImage screen = new BufferedImage(StandInPad.DISPLAY_WIDTH, StandInPad.DISPLAY_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = screen.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
        double resolution = size.getResolution() * (double) StandInPad.DISPLAY_WIDTH / size.getWidth();
        renderer.render(pageIndex, new Rectangle(resolution, 0, 0, StandInPad.DISPLAY_WIDTH, StandInPad.DISPLAY_HEIGHT), g);
        g.dispose();
        pad.show("view-" + (pageIndex + 1), screen);
    }

    /** Lines the pad replays; the pad pulled out makes it unavailable. */
    private class Events implements StandInPad.Events {
        @Override
        public void point() {
        }

        @Override
        public void penUp() {
        }

        @Override
        public void button(String kind) {
        }

        @Override
        public void unplug() {
            available = false;
            capturing = false;
        }
    }
}
