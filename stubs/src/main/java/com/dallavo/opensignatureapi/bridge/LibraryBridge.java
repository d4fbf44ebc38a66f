/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.bridge;

import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.jna.sopad.BioData;
import com.dallavo.opensignatureapi.jna.sopad.Sopadd2cLibrary;
import com.so.net.StandInPad;

/**
 * The bridge to the pad driver. The stand-in driver is Java, so this base does the work;
 * loadBridge loads the bridge class that a provider names.
 */
public class LibraryBridge {

    public static LibraryBridge INSTANCE;

    public static void loadBridge(String className) {
        try {
            INSTANCE = (LibraryBridge) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean initialize(boolean reset) {
        return true;
    }

    /** The licence certificate: the stand-in refuses every one. */
    public boolean setCertStr(String certificate) {
        return false;
    }

    /** The serials of the pads attached. */
    public String[] getSigningDevices() {
        return StandInPad.find().map(p -> new String[]{p.serial}).orElse(new String[0]);
    }

    public String getDeviceName() {
        return Sopadd2cLibrary.INSTANCE.pad().map(StandInPad::productName).orElse("n/a");
    }

    public void stopCapture(boolean showLogo) {
        Sopadd2cLibrary.INSTANCE.stopCapture();
    }

    public void setButtonsDuringSignatureVisible(boolean visible, boolean documentButtons) {
    }

    public void setSignatureButtonsListener(SoDeviceConfiguration.SignatureButtonsListener listener) {
        Sopadd2cLibrary.INSTANCE.setButtonsListener(listener);
    }

    public boolean setSignatureRectangle(int x, int y, int width, int height, int options) {
        return Sopadd2cLibrary.INSTANCE.pad().isPresent();
    }

    /** The bio data of the last capture, or null without a pad. */
    public BioData getBioData() {
        return Sopadd2cLibrary.INSTANCE.bioData();
    }
}
