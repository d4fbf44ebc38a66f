/*
 * Sets up a native signing library once and serves signers and signing devices from it. The first
 * constructor call logs version details from the matching jar manifest and loads logging settings.
 * It then loads the "applet" library set and the bridge, and initializes the bridge. The device
 * methods keep one shared static map, from each device name the bridge reports to a device object,
 * in step with the bridge's current list. They rely on LibraryBridge.INSTANCE, so a constructor
 * must have succeeded first. The headless device is created on first request and is never placed
 * in that map.
 */
package com.dallavo.frigg.signapplet.windows;

import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.device.SoHeadlessSigningDevice;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.SoVendor;
import com.dallavo.opensignatureapi.helpers.LibraryLoader;
import com.dallavo.opensignatureapi.helpers.OpenSignatureException;
import com.dallavo.opensignatureapi.helpers.SoLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.jopensignature.sign.SignatureServiceProvider;
import org.jopensignature.sign.Signer;
import org.jopensignature.sign.SigningDevice;

public class AppletSignatureServiceProvider implements SignatureServiceProvider {

	private final String LIBRARY_SET = "applet";
	/**
	 * Shared by all instances and created lazily by findSigningDevice; it never passes through the
	 * bridge's device list.
	 */
	private static SoSigningDevice headlessSigningDevice = null;
	private final Logger logger = SoLogger.getLogger(getClass().getName());

	public static final String HEADLESS_DEVICE = "headless_device";
	/**
	 * Set only after the bridge initializes, so a constructor that throws leaves it false and the
	 * next constructor call repeats the whole setup.
	 */
	private static boolean initialized=false;
	private static final String LOGGING_PROPERTIES = "osa_logging.properties";
	private static final String LICENSE = "license";
	private static final String CERTIFICATE = "SOJavaAPI.xml";
	private static final String MANIFEST = "META-INF/MANIFEST.MF";
	private static final String MANIFEST_TITLE = "Implementation-Title";
	private static final String MANIFEST_VERSION = "Implementation-Version";
	private static final String MANIFEST_BUILD = "Implementation-Build";
	private static final String MANIFEST_TIME = "Implementation-Time";
	private static final String MANIFEST_VENDER_ID = "Implementation-Vendor-Id";

	/**
	 * Changed only by getSigningDevices, which adds and removes entries, and shared by every
	 * instance through the static field.
	 */
	protected static HashMap<String, SoSigningDevice> signingDevices = new HashMap<String, SoSigningDevice>();

	public AppletSignatureServiceProvider() throws OpenSignatureException {
		logger.fine("new SoSignatureProvider");

		if (!initialized) {
			InputStream certificate = null, logProperties = null, license = null;
			try {
				boolean foundManifest = false;
				// Every manifest on the classpath is scanned, and only those whose vendor-id
				// attribute equals this class's package name are logged; if several match, each is
				// logged.
				Enumeration<URL> enumeration = getClass().getClassLoader().getResources(MANIFEST);
				URL url;
				while (enumeration.hasMoreElements()) {

					url = enumeration.nextElement();
					Manifest manifest;
					try (InputStream manifestStream = url.openStream()) {
						manifest = new Manifest(manifestStream);
					}

					Attributes attributes = manifest.getMainAttributes();
					if ( (attributes != null) && (attributes.getValue(MANIFEST_VENDER_ID) != null) && (attributes.getValue(MANIFEST_VENDER_ID).equals(getClass().getPackage().getName()))) {
						foundManifest = true;
						SoVendor vendor = new SoVendor();
						logger.info(vendor.getName() + " " + attributes.getValue(MANIFEST_TITLE) +
								", version: " + attributes.getValue(MANIFEST_VERSION) +
								", build: " + attributes.getValue(MANIFEST_BUILD) +
								" " + attributes.getValue(MANIFEST_TIME));
					}
				}

				if (!foundManifest) {
					logger.info("no manifest file found");
				}

			} catch (IOException e) {
				// A failure reading manifests is only logged; initialization goes on to logging
				// and library setup.
				logger.log(Level.SEVERE, e.getMessage(), e);
			}

			// loading logging properties (1. try file, 2. try classpath)
			try {
				// A file in the working directory takes precedence; the classpath copy is tried
				// only when no file stream was opened.
				File logPropertiesFile = new File(LOGGING_PROPERTIES);
				if (logPropertiesFile.exists()) {
					logProperties = new FileInputStream(new File(LOGGING_PROPERTIES));
				}
			} catch (FileNotFoundException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}

			if (logProperties == null) {
				logProperties = getClass().getClassLoader().getResourceAsStream(LOGGING_PROPERTIES);
				if (logProperties == null) {
					logger.info("no logging properties found");
				}
				else {
					try {
						LogManager.getLogManager().readConfiguration(logProperties);
						logger.info("logging properties loaded: " + logProperties);
					}
					catch (SecurityException e) {
						logger.log(Level.WARNING, "setting log properties failed!", e);
					}
					catch (IOException e) {
						logger.log(Level.WARNING, "setting log properties failed", e);
					}
				}
			}
			else {
				try {
					LogManager.getLogManager().readConfiguration(logProperties);
					logger.info("logging properties loaded: " + logProperties);
				}
				catch (SecurityException e) {
					logger.log(Level.WARNING, "setting log properties failed!", e);
				}
				catch (IOException e) {
					logger.log(Level.WARNING, "setting log properties failed", e);
				}
			}
			// Whichever source supplied the stream, it is closed here after readConfiguration, and
			// a close failure is only logged.
			if (logProperties != null) {
				try {
					logProperties.close();
				} catch (IOException e) {
					logger.log(Level.WARNING, e.getMessage(), e);
				}
			}

			// loading library
			LibraryLoader.load(LIBRARY_SET);

			// initializing signature library
			LibraryBridge.loadBridge("com.dallavo.opensignatureapi.bridge.AppletBridge");
			// Throwing here skips the assignment at the end, so initialized stays false.
			if (!LibraryBridge.INSTANCE.initialize(false)) {
				throw new OpenSignatureException("Initialization failed!", null);
			}

			logger.info("initialized");
			
			LibraryBridge.INSTANCE.setCertStr("CERT_STRING_PLACEHOLDER");
			initialized = true;
		}
	}

	public Signer createSigner() {
		logger.fine("createSigner() called");
		
		SigningDevice[] devices = getSigningDevices();

		// The array comes from HashMap values, whose order is unspecified, so "first" is whichever
		// device the map yields first; with no devices the result is null.
		if (devices.length>0) {
			return ((SoSigningDevice)devices[0]).getSigner();
		}
		else {
			return null;
		}
	}

	@Override
	public Signer createSigner(SigningDevice signingDevice) {
		
		logger.fine("createSigner with signingDevice called");
		
		// The argument must be an SoSigningDevice, such as one returned by this provider, or the
		// cast throws ClassCastException.
		return ((SoSigningDevice)signingDevice).getSigner();
	}

	public SigningDevice findSigningDevice(String name) {
		logger.fine("findSigningDevice called");

		// A null name throws NullPointerException here.
		if(name.equals(HEADLESS_DEVICE)){
			if(headlessSigningDevice == null){
				headlessSigningDevice = new SoHeadlessSigningDevice(HEADLESS_DEVICE);
			}
			return headlessSigningDevice;
			
		} else {
			// refreshes the device map before the lookup
			getSigningDevices();
			// Gives null when the bridge no longer reports this name.
			return (SigningDevice)signingDevices.get(name);	
		}
	}

	@Override
	public SigningDevice[] getSigningDevices() {
		logger.fine("getSigningDevices called"); 
			
		// Example: the map holds A and B and the bridge reports B and C; C is added, A is removed,
		// and the result holds B and C. The existing B object is kept, so callers get the same
		// instance across calls.
		ArrayList<String> devices = new ArrayList<String>(Arrays.asList(LibraryBridge.INSTANCE.getSigningDevices()));

		// add new devices
		for (String device : devices) {
			if (signingDevices.get(device)==null) {
				logger.fine("adding " + device);
				signingDevices.put(device, new SoSigningDevice(device));
			}
		}

		// remove lost devices
		Vector<String> devicesToRemove = new Vector<String>();
		for (String device : signingDevices.keySet()) {
			if (!devices.contains(device)) {
				devicesToRemove.add(device);
			}
		}
		for (String device : devicesToRemove) {
			signingDevices.remove(device);
			logger.fine("removing " + device);
		}
		
		return signingDevices.values().toArray(new SigningDevice[0]);
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Passing false makes the next constructor call rerun manifest logging, logging setup and
	 * library loading.
	 */
	public static void setInitialized(boolean initialized) {
		AppletSignatureServiceProvider.initialized = initialized;
	}
}
