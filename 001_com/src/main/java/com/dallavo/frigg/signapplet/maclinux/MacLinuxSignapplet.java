/*
 * Drives a USB HID signature pad for a web page and reports back to it through JSObject callbacks
 * such as onStaticAppletCaptureStarted and onStaticAppletSignatureFinished. deviceSearch opens one
 * matching pad into static fields, and startSigning runs a setup thread that switches pad modes,
 * reads the display size, and installs an input-report listener. That listener draws pen frames
 * into a transparent image and appends pen samples to a byte stream, which the page later fetches
 * through getSignatureImage and getBioData. Every pad command passes through sendFeature, which
 * writes a feature report and polls for the reply; component messages are framed by sspSend and
 * matched by sspReceive. The page's calls, a keep-alive watchdog, the button pollers and the
 * confirmation thread coordinate through volatile stop flags.
 */
package com.dallavo.frigg.signapplet.maclinux;

import com.dallavo.frigg.signapplet.AbstractSignApplet;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import netscape.javascript.JSObject;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;

import purejavahidapi.DeviceRemovalListener;
import purejavahidapi.HidDevice;
import purejavahidapi.HidDeviceInfo;
import purejavahidapi.InputReportListener;
import purejavahidapi.PureJavaHidApi;

/**
 * The pad handle and its info are static, so every instance shares the one device opened last; the
 * per-signing image, stream and flags are instance state that startSigning resets.
 */
public class MacLinuxSignapplet extends AbstractSignApplet {
	private static final long serialVersionUID = -6665810985829341567L;

	int currentFrame = 0;
	long lastUpdate = 0;
	/**
	 * Becomes true on the first report that carries pen data; the pen-lift timer in the input
	 * listener starts only after that, so a pad left untouched never times out.
	 */
	volatile boolean signingStarted = false;
	/**
	 * Set by stop, stopSigning, finishSigning and the watchdog; the input listener and the button
	 * poll loop check it and stop working once it is true.
	 */
	volatile boolean stopSignature = false;
	String[] devices;
	private static HidDevice hidDevice;
	private static HidDeviceInfo hidDeviceInfo;
	// current internal image size
	int width;
	int height;
	/**
	 * Read from the pad during setup; a value below 4 turns on the decompressor's odd-width
	 * handling.
	 */
	int firmwareVersion;

	/**
	 * Taken from bit 0 of status byte 18 once the pad reaches mode 0; getDeviceOpened returns it.
	 */
	boolean padOpened = false;
	static boolean isWindows = false;
	static boolean isLinux = false;

	/**
	 * Wraps bioDataByteArrayOutputStream. A fresh pair is created for each signing, so getBioData
	 * only returns samples from the current signing.
	 */
	volatile DataOutputStream bioDataOutputStream;
	public volatile ByteArrayOutputStream bioDataByteArrayOutputStream;

	volatile BufferedImage signatureImage;

	/**
	 * Zero means the watchdog is idle; keepAlive sets it and the watchdog checks it once a second.
	 */
	volatile long lastKeepAlive = 0;
	Thread signatureImageThread;
	Thread signedFinalDocHashThread;
	Thread keepAliveThread;
	Thread buttonThread;
	/**
	 * Caches the export-mode certificate per pad serial number, so repeated calls return the same
	 * certificate instead of issuing a new one with a new serial.
	 */
	Map<String, X509Certificate> emulationModeCerts = new HashMap<>();
	/**
	 * Its public key goes into the export-mode certificate and its private key transforms the
	 * document hash in export mode, so both results belong to the same key pair.
	 */
	KeyPair keyPair;
	volatile boolean stopSignedFinalDocHashThread = false;
	volatile boolean stopKeepAliveThread = false;
	/**
	 * Reset to an empty array by startSigning, so getSignedFinalDocHash returns an empty Base64
	 * string until a hash has been read from the pad or computed.
	 */
	private volatile byte[] signedFinalDocHash = new byte[0];
	// timeout for signature finishing on pen lift
	private int signatureTimeout = 2000;

	private JSObject window;

	private static final Logger log = Logger.getLogger(MacLinuxSignapplet.class.getSimpleName());

	static {
		// Only isLinux changes behaviour in the code shown: it adds the leading report-id byte in
		// sendFeature.
		if (System.getProperty("os.name").toLowerCase().indexOf("win") != -1) {
			isWindows = true;
		} else if (System.getProperty("os.name").toLowerCase().indexOf("linux") != -1) {
			isLinux = true;
		}
	}

	public MacLinuxSignapplet(JSObject window) {
		// A 2048-bit RSA key pair is made once per instance; if generation throws, the error is
		// logged and keyPair stays null.
		try {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
			keyPairGenerator.initialize(2048);
			keyPair = keyPairGenerator.generateKeyPair();
		} catch (Exception e) {
			log.severe(e.getMessage());
		}
		this.window = window;
	}

	@Override
	public void init() {
		// Locks on the class object so two concurrent init calls cannot both start a watchdog; the
		// thread reference stays set until destroy clears it.
		synchronized (MacLinuxSignapplet.class) {
			try {
				if (keepAliveThread == null) {
					stopKeepAliveThread = false;
					keepAliveThread = new Thread(new Runnable() {
						@Override
						public void run() {
							do {
								long timestamp = System.currentTimeMillis();
								// The check only runs after the page has called keepAlive at least
								// once; a gap of more than 10 s between calls stops the signature
								// and confirmation work.
								if (lastKeepAlive > 0) {
									if ((timestamp - lastKeepAlive) > 10000) {
										log.info("missing keep alive, stopping threads, if any");
										stopSignature = true;
										stopSignedFinalDocHashThread = true;
										// Resetting to 0 makes the watchdog fire once per lapse
										// rather than every second until the page calls again.
										lastKeepAlive = 0;
									}
								}
								try {
									Thread.sleep(1000);
								} catch (InterruptedException excp) {
									log.info("keep alive thread interrupted");
								}
							} while (!stopKeepAliveThread);
						}
					});
					log.info("start keep alive listener");
					keepAliveThread.start();
				}
			} catch (Exception exception) {
				log.log(Level.SEVERE, exception.getMessage(), exception);
			}
		}
	}

	@Override
	public void start(JSObject window) {
		log.info("start called");
		try {
			// The new device is opened before the old one is closed, so the field is never left
			// pointing at a closed handle while the search runs.
			HidDevice oldDevice = hidDevice;
			hidDevice = deviceSearch();
			if (oldDevice != null) {
				oldDevice.close();
			}
			if (hidDevice == null) {
				log.info("no device found!");
			}
		} catch (IOException exception) {
			log.log(Level.SEVERE, exception.getMessage(), exception);
		}
		// The page is told loading has finished even when no pad was found; it can check
		// getDeviceCount afterwards.
		window.call("onStaticAppletLoaded", null);
	}

	@Override
	public void stop(boolean disconnect) {
		log.info("stop called");
		try {
			// The flags are set before the joins so the threads' loops see them and end; otherwise
			// join could wait indefinitely.
			stopSignature = true;
			stopSignedFinalDocHashThread = true;
			if (signatureImageThread != null) {
				signatureImageThread.join();
			}
			if (signedFinalDocHashThread != null) {
				signedFinalDocHashThread.join();
			}
			if (hidDevice != null) {
				try {
					// Pad mode 1 is only sent after both threads are finished, so no poll loop is
					// still sending commands to the pad at the same time.
					sendFeature(new byte[] { HID_CMD_SET_PAD_MODE, 1 }, hidDevice);
				} catch (java.lang.IllegalStateException e) {
					log.log(Level.INFO, e.getMessage(), e);
				}
			}
		} catch (InterruptedException inEx) {
			log.log(Level.INFO, "stop signature interuppted", inEx);
		} catch (IOException ioEx) {
			log.log(Level.SEVERE, "stop signature failed", ioEx);
		}

	}

	@Override
	public void destroy(boolean disconnect) {
		try {
			// The watchdog checks this flag after each one-second sleep, so the join waits at most
			// about one second.
			stopKeepAliveThread = true;
			if (keepAliveThread != null) {
				keepAliveThread.join();
				keepAliveThread = null;
			}
		} catch (InterruptedException e) {
			log.log(Level.INFO, e.getMessage(), e);
		}
		if (hidDevice != null) {
			try {
				hidDevice.close();
			} catch (java.lang.IllegalStateException e) {
				log.info(e.getMessage());
			}
			hidDevice = null;
			hidDeviceInfo = null;
		}
		// Clears the list that deviceSearch fills with opened devices.
		hidDevicesList = new ArrayList<>();
		log.info("destroy called");
	}

	@Override
	public void startViewing(int pages, int resolution) {
	}

	/**
	 * Returns at once; all pad communication happens on signatureImageThread, and the page learns
	 * of progress through callbacks.
	 */
	@Override
	public void startSigning(double rectX, double rectY, double rectWidth, double rectHeight, int resolution, int page,
			String signSession, Integer signatureTimeout) {
		log.info("start signing called");
		// A null timeout keeps the previous value; 0 means wait forever after pen lift.
		if (signatureTimeout != null) {
			if (signatureTimeout == 0) {
				this.signatureTimeout = Integer.MAX_VALUE;
			} else {
				this.signatureTimeout = signatureTimeout;
			}
		}
		this.signSession = signSession;
		stopSignature = false;
		signingStarted = false;
		signedFinalDocHash = new byte[0];
		currentSignatureImage = null;
		// Puts the watchdog back to idle so a stale keep-alive time from an earlier signing cannot
		// stop this one right away.
		lastKeepAlive = 0;
		setAcceptSignature(false);
		setStopInputReport(false);
		// Runs the whole pad setup in order: mode 7, DuraSign component setup, signature
		// rectangle, mode 0, display size, firmware version, then listeners. The thread ends after
		// installing the listeners, and drawing continues in the HID library's report callbacks.
		signatureImageThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (hidDevice != null) {
					try {
						byte result[] = null;

						log.info("setting pad mode 7");
						// switch pad to mode 7 for pad initialisation
						sendFeature(new byte[] { HID_CMD_SET_PAD_MODE, 7, 2 }, hidDevice);
						log.info("waiting for pad mode change");
						do {
							result = sendFeature(new byte[] { HID_CMD_GET_STATUS, 0x00 }, hidDevice);
							try {
								Thread.sleep(100);
							} catch (InterruptedException interEx) {
								log.log(Level.INFO, interEx.getMessage(), interEx);
							}
						} while (result[11] != 7);
						log.info("pad mode changed to 7");
						// Only the two DuraSign product ids get component lookup and button
						// configuration; other pads go straight to the rectangle setup.
						if (isDuraSign(hidDeviceInfo)) {
							try {
								Thread.sleep(50);
								// Caches the sign-pad component index and the index of the
								// signature mode; the button thread later sends SSP_CMD_MODE_SEND
								// with these two values.
								MacLinuxSignapplet.this.signPadComponent = getComponent(SIGN_PAD_COMPONENT);
								MacLinuxSignapplet.this.signatureMode = getMode(MacLinuxSignapplet.this.signPadComponent,
										MT_SIGNATURE);

								// G13 and G12 button config
								if (isG13(hidDeviceInfo)) {
									// The value sent is the 16 ASCII characters of the string, not
									// decoded bytes; setConfiguration pads it to 20. Callers treat
									// a return of 1 as success.
									byte ret = MacLinuxSignapplet.this.setConfiguration("so.pad.mode.0.button.next.config",
											"02000000ffff0000".getBytes("US-ASCII"));
									if (ret != 1) {
										log.severe("couldn't set next button configuration");
									}

									ret = MacLinuxSignapplet.this.setConfiguration("so.pad.mode.0.button.prev.config",
											"02000000ffff0000".getBytes("US-ASCII"));
									if (ret != 1) {
										log.severe("couldn't set prev button configuration");
									}

									ret = MacLinuxSignapplet.this.setConfiguration("so.pad.mode.0.button.rotate.90.config",
											"02000000ffff0000".getBytes("US-ASCII"));
									if (ret != 1) {
										log.severe("couldn't set rotate 90 button configuration");
									}

								} else if (isG12(hidDeviceInfo)) {
									byte ret = MacLinuxSignapplet.this.setConfiguration("so.pad.mode.0.button.ok.config",
											"03000000ff369000".getBytes("US-ASCII"));
									if (ret != 1) {
										log.severe("couldn't set ok button configuration");
									}
									ret = MacLinuxSignapplet.this.setConfiguration("so.pad.mode.0.button.repeat.config",
											"03000000ff3bccf0".getBytes("US-ASCII"));
									if (ret != 1) {
										log.severe("couldn't set repeat button configuration");
									}
									ret = MacLinuxSignapplet.this.setConfiguration("so.pad.mode.0.button.cancel.config",
											"03000000ff1a00e2".getBytes("US-ASCII"));
									if (ret != 1) {
										log.severe("couldn't set cancel button configuration");
									}
								}

								// Waits until the configuration component reports a ready status
								// before continuing; each check itself retries for up to about 5
								// s.
								while (!MacLinuxSignapplet.this.isConfigComponentReady()) {
									Thread.sleep(500);
								}

							} catch (Exception excp) {
								log.log(Level.SEVERE, excp.getMessage(), excp);
							}
						}
						log.info("reset signature rectangle");

						// set signature rectangle for SignPad
						if (isG12(hidDeviceInfo)) {
							ByteBuffer bufferYMiddle = ByteBuffer.allocate(2);
							bufferYMiddle.putShort((short) 0x110);
			ByteBuffer bufferWidth = ByteBuffer.allocate(2);
			bufferWidth.putShort((short) 728);
			ByteBuffer bufferHeight = ByteBuffer.allocate(2);
			bufferHeight.putShort((short) 208);
			sendFeature(
				new byte[]{HID_CMD_CREATE_SIGNATURE_RECTANGLE, 0, 0,
					bufferYMiddle.array()[1],
					bufferYMiddle.array()[0],
					bufferWidth.array()[1],
					bufferWidth.array()[0],
					bufferHeight.array()[1],
					bufferHeight.array()[0], 0,
					0},
				hidDevice);
		} else if (isG13(hidDeviceInfo)) {
			ByteBuffer bufferXLeft = ByteBuffer.allocate(2);
			bufferXLeft.putShort((short) 0x27);

			ByteBuffer bufferYMiddle = ByteBuffer.allocate(2);
			bufferYMiddle.putShort((short) 0x125);
			ByteBuffer bufferWidth = ByteBuffer.allocate(2);
			bufferWidth.putShort((short) 867);
			ByteBuffer bufferHeight = ByteBuffer.allocate(2);
			bufferHeight.putShort((short) 272);
			sendFeature(new byte[] { HID_CMD_CREATE_SIGNATURE_RECTANGLE, bufferXLeft.array()[1],
					bufferXLeft.array()[0], bufferYMiddle.array()[1], bufferYMiddle.array()[0],
					bufferWidth.array()[1], bufferWidth.array()[0], bufferHeight.array()[1],
					bufferHeight.array()[0], 0, 0 }, hidDevice);
		} else {
			// Other pads get a rectangle command with all eight value bytes zero.
			sendFeature(new byte[] { HID_CMD_CREATE_SIGNATURE_RECTANGLE, 0, 0, 0, 0, 0, 0, 0, 0 },
					hidDevice);
		}

		// switch pad to signing mode
		log.info("setting pad mode 0");
		sendFeature(new byte[] { HID_CMD_SET_PAD_MODE, 0 }, hidDevice);
		log.info("waiting for pad mode change");
		do {
			result = sendFeature(new byte[] { HID_CMD_GET_STATUS, 0x00 }, hidDevice);
			try {
				Thread.sleep(100);
			} catch (InterruptedException interEx) {
				log.log(Level.INFO, interEx.getMessage(), interEx);
			}
		} while (result[11] != 0);
		log.info("pad mode changed to 0");
		// The status read that confirmed mode 0 is reused for the opened bit.
		padOpened = (result[18] & 0x1) == 0x1;
		if (isDuraSign(hidDeviceInfo)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				log.log(Level.INFO, ex.getMessage(), ex);
			}
		}

		// get display size
		result = sendFeature(new byte[] { HID_CMD_READ_BITMAP_PARAM, 0x00 }, hidDevice);
		ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[] { result[3], result[2] });
		width = byteBuffer.getShort();
		byteBuffer = ByteBuffer.wrap(new byte[] { result[5], result[4] });
		height = byteBuffer.getShort();
		log.info("display width:" + width + ",height:" + height);
		// just to be sure
		if ((width == 0) && (height == 0)) {
			width = 690;
			height = 184;
		}

		// get firmware version
		result = sendFeature(new byte[] { HID_CMD_PAD_VERSION, 0x00 }, hidDevice);
		// Reply bytes 1–4 are read as a big-endian int, the opposite byte order from the display
		// size.
		byteBuffer = ByteBuffer.wrap(new byte[] { result[1], result[2], result[3], result[4] });
		firmwareVersion = byteBuffer.getInt();
		log.info("firmware version:" + firmwareVersion);
		SignatureDecompressor signatureDecompressor;
		// firmware versions below 4 need the odd width fix
		if (firmwareVersion < 4) {
			log.info("use odd width fix");
			signatureDecompressor = new SignatureDecompressor(width, height, true);
		} else {
			log.info("don't use odd width fix");
			signatureDecompressor = new SignatureDecompressor(width, height, false);
		}

		// Use BufferedImage.TYPE_INT_ARGB here for transparent sig image
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = (Graphics2D) bufferedImage.getGraphics();
		// Use following for transparent sig image
		graphics.setBackground(new Color(255, 255, 255, 0));
		graphics.clearRect(0, 0, width, height);

		// buttonThread is assigned after this runnable is created but before signatureImageThread
		// starts, so it is set by the time this line runs.
		if (isDuraSign(hidDeviceInfo)) {
			buttonThread.start();
		}

		window.call("onStaticAppletCaptureStarted");

		// The streams are replaced before the input listener is installed, so reports of this
		// signing never write into the previous signing's stream.
		bioDataByteArrayOutputStream = new ByteArrayOutputStream();
		bioDataOutputStream = new DataOutputStream(bioDataByteArrayOutputStream);
		// On unplugging, the signing is stopped, the device is released and the page receives
		// onStaticAppletError with DISCONNECT.
		hidDevice.setDeviceRemovalListener(new DeviceRemovalListener() {
			@Override
			public void onDeviceRemoval(HidDevice source) {
				log.info("device disconnected!!");
				stop(true /* DISCONNECT */);
				log.info("stopped");
				// With the reference cleared, destroy skips joining the watchdog; the watchdog
				// still ends after its next sleep because destroy sets stopKeepAliveThread.
				MacLinuxSignapplet.this.keepAliveThread = null;
				MacLinuxSignapplet.this.destroy(true /* DISCONNECT */);
				log.info("destroyed");
				window.call("onStaticAppletError", "DISCONNECT");
				log.info("on error called");
			}
		});
		// The fields below keep state across reports of one signing: when the pen was lifted, the
		// running time code and whether a frame has started.
		hidDevice.setInputReportListener(new InputReportListener() {
			Long timestamp = null;
			int bytesRead = 0;
			boolean frameStart = false;
			boolean readBioData = false;
			boolean penDrawingEnabled = true;
			boolean previewData = false;
			int frameCount = 0;
			Integer timeCode = null;
			ByteArrayOutputStream baos = null;

			@Override
			public void onInputReport(HidDevice source, byte reportID, byte[] buffer, int reportLength) {
				// Once signing is finished or stopped, reports are ignored, which freezes both the
				// image and the bio stream.
				if (isStopInputReport() || stopSignature) {
					return;
				}
				try {
					// Empty or all-zero reports carry nothing and are skipped.
					if ((reportLength > 0) && !isAllZero(buffer)) {
						log.info("got signature data: " + reportLength);
						boolean bioDataFlag = false;
						if (isDuraSign(hidDeviceInfo)) {
							// On DuraSign pads, pen data is flagged by both low bits of byte 61;
							// on other pads, by any non-zero value among bytes 8, 9, 16 and 17.
							bioDataFlag = (buffer[61] & 0x3) == 0x3;
						} else {
							bioDataFlag = (((buffer[9] & 0xff) + (buffer[8] & 0xff) + (buffer[17] & 0xff)
									+ (buffer[16] & 0xff)) > 0);
						}
						// The first report without pen data after signing has begun records the
						// lift time; a later report with pen data clears it again.
						if (!bioDataFlag && (timestamp == null) && signingStarted) {
							// pen lifted, remember when
							timestamp = System.currentTimeMillis();
						} else if (!isDuraSign(hidDeviceInfo) && !bioDataFlag && (timestamp != null)) {
							// Only non-DuraSign pads end on pen-lift timeout; DuraSign pads finish
							// through the button thread. The check only runs when a report
							// arrives, so the timeout is noticed on the first report after it
							// expires.
							if ((signingStarted)
									&& ((System.currentTimeMillis() - timestamp) > MacLinuxSignapplet.this.signatureTimeout)) {
								// timeout for finishing signature on pen lift
								// happened, stopping pen data drawing
								log.info("stop pen drawing");
								sendFeature(new byte[] { HID_CMD_ENABLE_DRAWING, 0 }, hidDevice);
								penDrawingEnabled = false;
								frameCount = 0;
								setStopInputReport(true);
								log.info("signing finished");
								// The value 2 and the session id are passed the same way as in
								// finishSigning.
								window.call("onStaticAppletSignatureFinished", 2,
										getSignSession());
								return;
							}
						} else if (bioDataFlag) {
							log.info("handle bio data");
							timestamp = null;
							signingStarted = true;
							if (timeCode == null) {
								timeCode = Integer.valueOf(0);
							}
							// Each pen report adds 24 bytes: the first 20 report bytes, then
							// timeCode and timeCode+2 as little-endian 16-bit pairs. With timeCode
							// 260 the pairs are 04 01 and 06 01, because write(int) keeps only the
							// low 8 bits.
							bioDataOutputStream.write(buffer, 0, 20);
							bioDataOutputStream.write(timeCode >>> 0);
							bioDataOutputStream.write(timeCode >>> 8);
							bioDataOutputStream.write((timeCode + 2) >>> 0);
							bioDataOutputStream.write((timeCode + 2) >>> 8);
						}
						if (timeCode != null) {
							// After the first pen report, every non-empty report advances the code
							// by 4, including reports without pen data, so gaps in pen contact
							// show up as jumps.
							timeCode += 4;
						}
						// A zero offset in bytes 18–19 marks the start of a frame; image data is
						// only decoded after a frame start has been seen.
						if ((buffer[18] == 0x0) && (buffer[19] == 0x0)) {
							log.info("frame start");
							frameStart = true;
							frameCount++;
						}
						// Byte 20 holds the length of the compressed chunk, which starts at byte
						// 21; the little-endian offset from bytes 18–19 tells the decompressor
						// where it belongs.
						if ((((buffer[20]) & 0xff) > 0) && frameStart) {
							log.info("handling image data length:" + (buffer[20] & 0xff));
							baos = new ByteArrayOutputStream();
							int length = (buffer[20] & 0xff);
							for (int loop = 0; loop < length; loop++) {
								baos.write(buffer[21 + loop]);
							}
							ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[] { buffer[19], buffer[18] });
							// drawn under the applet's lock, so getSignatureImage never reads a half-drawn image
							synchronized (MacLinuxSignapplet.this) {
								previewData = signatureDecompressor.parseDataRLE(baos.toByteArray(),
										byteBuffer.getShort(), (buffer[20] & 0xff), bufferedImage);
								currentSignatureImage = bufferedImage;
							}
							// When the decompressor returns true, the frame counter is reset.
							if (previewData) {
								frameCount = 0;
							}
						} else {
							log.info("no image data");
						}
					}
				} catch (IOException excp) {
					log.severe(excp.getMessage());
				}
			}
		});
					} catch (IOException exception) {
						log.log(Level.SEVERE, exception.getMessage(), exception);
					}
				}
			}
		});

		// Polls the pad's last button event every 500 ms until a non-zero code appears or the
		// signing stops. It handles exactly one event and then ends.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					int buttonCode = 0;

					do {
						byte[] buttoncodeReply = sspSend(MacLinuxSignapplet.this.signPadComponent,
								new byte[] { SSP_CMD_MODE_SEND, MacLinuxSignapplet.this.signatureMode.byteValue(),
										SSP_BUTTON_LAST_EVENT_GET_SIGN });
						printBits(buttoncodeReply);
						// The button code is the little-endian int in reply bytes 4–7.
						ByteBuffer bb = ByteBuffer.wrap(new byte[] { buttoncodeReply[7], buttoncodeReply[6],
								buttoncodeReply[5], buttoncodeReply[4] });
						buttonCode = bb.getInt();
						if (buttonCode == 0) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException excp) {
								log.info(excp.getMessage());
							}
						}
					} while (((buttonCode == 0) && (!stopSignature)));
					log.info("button code: " + buttonCode);
					// 0xce accepts and finishes the signing; cancel, repeat, next and previous
					// only notify the page and leave the pad state alone.
					switch (buttonCode) {
					case 0xd0:
						log.info("cancel pressed");
						window.call("onStaticAppletSignatureCancel", null);
						break;
					case 0xcf:
						log.info("repeat pressed");
						window.call("onStaticAppletSignatureRepeat", null);
						break;
					case 0xce:
						log.info("signing finished");
						setAcceptSignature(true);
						setStopInputReport(true);
						finishSigning();
						break;
					case 0xca:
						log.info("next pressed");
						window.call("onStaticAppletNext", null);
						break;
					case 0xcb:
						log.info("previous pressed");
						window.call("onStaticAppletPrevious", null);
						break;
					default:
						log.info("unknown button code: " + buttonCode);
						break;
					}
				} catch (Exception e) {
					log.severe(e.getMessage());
				}
			}
		};
		// Must be assigned before signatureImageThread starts, because the setup thread starts
		// this thread for DuraSign pads.
		buttonThread = new Thread(runnable);
		signatureImageThread.start();

	}

	@Override
	public void stopSigning(boolean showManufacturerLogo) {
		log.info("stop signing called");
		try {
			stopSignature = true;
			// wait for pen drawing thread to finish
			if (signatureImageThread != null) {
				// Joining waits for the setup thread to finish; the input listener may still fire
				// afterwards but returns at once because stopSignature is set.
				signatureImageThread.join();
				signatureImageThread = null;
			}
			stopSignedFinalDocHashThread = true;
			if (signedFinalDocHashThread != null) {
				signedFinalDocHashThread.join();
				signedFinalDocHashThread = null;
			}
			if (hidDevice != null) {
				// Mode 1 is sent only after both threads are finished.
				sendFeature(new byte[] { HID_CMD_SET_PAD_MODE, 1 }, hidDevice);
			}
			currentSignatureImage = null;
		} catch (InterruptedException inEx) {
			log.log(Level.INFO, "stop signature interuppted", inEx);
		} catch (IOException ioEx) {
			log.log(Level.SEVERE, ioEx.getMessage(), ioEx);
		}
	}

	@Override
	public void finishSigning() {
		// Setting the flag first stops the input listener and the button poll loop before drawing
		// is disabled on the pad.
		stopSignature = true;
		try {
			log.info("stop pen drawing");
			sendFeature(new byte[] { HID_CMD_ENABLE_DRAWING, 0x00 }, hidDevice);
		} catch (IOException excp) {
			log.log(Level.SEVERE, "disabling drawing failed", excp);
		}
		log.info("signing finished");
		window.call("onStaticAppletSignatureFinished", 2, getSignSession());
	}

	/**
	 * Synchronized on this instance, the same lock the input listener holds while it decodes a
	 * frame, so a frame is never read while half drawn.
	 */
	@Override
	public synchronized String getSignatureImage(int width, int height, boolean withAlpha) {
		if (currentSignatureImage != null) {
			try {
				int w = currentSignatureImage.getWidth();
				int h = currentSignatureImage.getHeight();
				BufferedImage resizedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				AffineTransform at = new AffineTransform();
				// Scales from the pad's pixel size to the requested size; for example 690×184 to
				// 345×92 gives factors 0.5 and 0.5, filtered bilinearly.
				at.scale((double) width / w, (double) height / h);
				AffineTransformOp scaleOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
				if (withAlpha) {
					resizedImage = scaleOp.filter(createAlpha(currentSignatureImage, 0), resizedImage);
				} else {
					resizedImage = scaleOp.filter(currentSignatureImage, resizedImage);
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				Base64OutputStream os = new Base64OutputStream(bos, true);
				ImageIO.write(resizedImage, "png", os);
				os.flush();
				os.close();
				// The PNG is returned as Base64 text; an empty string means there is no image yet
				// or encoding failed.
				return new String(bos.toByteArray());
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		return "";
	}

	@Override
	public int getDeviceCount() {
		if (hidDevice == null) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public int executeDeviceSearch() {
		log.info("device search...");
		try {
			HidDevice oldDevice = hidDevice;
			hidDevice = deviceSearch();
			if (oldDevice != null) {
				oldDevice.close();
			}
			if (hidDevice != null) {
				hidDevice.setDeviceRemovalListener(new DeviceRemovalListener() {
					@Override
					public void onDeviceRemoval(HidDevice source) {
						try {
							log.info("device disconnected!!");
							stop(true /* DISCONNECT */);
							log.info("stopped");
							MacLinuxSignapplet.this.keepAliveThread = null;
							MacLinuxSignapplet.this.destroy(true /* DISCONNECT */);
							log.info("destroyed");
						} catch (Exception excp) {
							log.info(excp.getMessage());
						}
						window.call("onStaticAppletError", "DISCONNECT");
						log.info("on error called");
					}
				});
			}
		} catch (IOException exception) {
			log.log(Level.SEVERE, exception.getMessage(), exception);
		}
		return getDeviceCount();
	}

	@Override
	public String getDevice() {
		if (hidDeviceInfo != null) {
			if (hidDeviceInfo.getProductString() != null) {
				return hidDeviceInfo.getProductString();
			} else {
				return "n/a";
			}
		} else {
			return "n/a";
		}
	}

	@Override
	public boolean getDeviceOpened() {
		return padOpened;
	}

	@Override
	public String getDeviceSerial() {
		if ((hidDeviceInfo != null) && (hidDeviceInfo.getSerialNumberString() != null)) {
			return hidDeviceInfo.getSerialNumberString();
		}
		return "n/a";
	}

	@Override
	public String getBioData() {
		try {
			bioDataOutputStream.flush();
			return base64Encode(bioDataByteArrayOutputStream.toByteArray());
		} catch (IOException exception) {
			log.log(Level.SEVERE, exception.getMessage(), exception);
		}
		return null;
	}

	@Override
	public String getEncryptedAesKey(byte[] preliminaryDocHash) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The length goes into a single byte, so the header describes hashes of up to 255
			// bytes.
			baos.write(new byte[] { HID_CMD_SET_PRE_DOC_HASH, HID_COPYDATA_ID_RSAENC_AESKEY,
					0x00, 0x00, (byte) preliminaryDocHash.length, 0x00 });
			baos.write(preliminaryDocHash);
			sendFeature(baos.toByteArray(), hidDevice);
			sendFeature(new byte[] { HID_CMD_CLEAR_TRANSFER_RAM, HID_COPYDATA_ID_RSAENC_AESKEY }, hidDevice);
			sendFeature(
					new byte[] { HID_CMD_COPY_DATA_TO_RAM, HID_COPYDATA_ID_RSAENC_AESKEY },
					hidDevice);
			return base64Encode(readTransferRam(hidDevice));
		} catch (IOException exception) {
			log.log(Level.SEVERE, exception.getMessage(), exception);
		}
		return null;
	}

	@Override
	public void setFinalDocHash(byte[] finalDocumentHash) {
		try {
			if (withHashDialog) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(new byte[] { HID_CMD_SET_FINAL_DOCUMENT_HASH, 0x00, 0x00, 0x00,
						(byte) finalDocumentHash.length, 0x00 });
				baos.write(finalDocumentHash);
				sendFeature(baos.toByteArray(), hidDevice);
				// Reset before the thread starts so that a stop from an earlier confirmation does
				// not end this one at once.
				stopSignedFinalDocHashThread = false;
				signedFinalDocHashThread = new Thread(new Runnable() {
					@Override
					public void run() {
						if (isDuraSign(hidDeviceInfo)) {
							try {
								// The component and confirm-mode lookups are cached and only
								// repeated when one of them is missing.
								if ((signatureConfirmMode == null) || (signPadComponent == null)) {
									signPadComponent = getComponent(SIGN_PAD_COMPONENT);
									signatureConfirmMode = getMode(signPadComponent,
											MT_SIGNATURE_CONFIRM);
								}
								int buttonCode = 0;
								do {
									// check sig confirmation, maybe asynchronous
									byte[] buttoncodeReply = sspSend(MacLinuxSignapplet.this.signPadComponent,
											new byte[] { SSP_CMD_MODE_SEND,
													MacLinuxSignapplet.this.signatureConfirmMode.byteValue(),
													SSP_BUTTON_LAST_EVENT_GET });
									printBits(buttoncodeReply);
									ByteBuffer bb = ByteBuffer.wrap(new byte[] { buttoncodeReply[7],
											buttoncodeReply[6], buttoncodeReply[5],
											buttoncodeReply[4] });
									buttonCode = bb.getInt();
									log.info("button code: " + buttonCode);
									if (buttonCode == 0) {
										try {
											Thread.sleep(500);
										} catch (InterruptedException excp) {
											log.info(excp.getMessage());
										}
									}
								} while (((buttonCode == 0) && (!stopSignedFinalDocHashThread)));
								// signature confirmation canceled
								if (stopSignedFinalDocHashThread) {
									return;
								}
								// Code 1 falls through to reading the signed hash; 2 and 3 notify
								// the page and end the thread; any other non-zero code also goes
								// on to read the hash.
								switch (buttonCode) {
								case 1:
									break;
								case 2:
									log.info("repeat pressed");
									window.call("onStaticAppletSignatureRepeat", null);
									return;
								case 3:
									log.info("cancel pressed");
									window.call("onStaticAppletSignatureCancel", null);
									return;
								default:
									break;
								}
							} catch (IOException excp) {
								log.severe(excp.getMessage());
							}
						} else {
							try {
								byte[] result = null;
								// Non-DuraSign pads report the pressed button in reply byte 2;
								// polling every 500 ms continues until OK is pressed or the thread
								// is stopped.
								do {
									result = sendFeature(new byte[] { HID_CMD_GET_USER_INPUT, 0x00 },
											hidDevice);
									if (result[2] == HID_USER_INPUT_CANCEL_BUTTON) {
										log.info("cancel pressed");
										window.call("onStaticAppletSignatureCancel", null);
										return;
									} else if (result[2] == HID_USER_INPUT_REPEAT_BUTTON) {
										log.info("repeat pressed");
										window.call("onStaticAppletSignatureRepeat", null);
										return;
									} else {
										try {
											Thread.sleep(500);
										} catch (InterruptedException interEx) {
											log.log(Level.INFO, interEx.getMessage(), interEx);
										}
									}
									log.info("button:" + result[2]);
								} while ((result[2] != HID_USER_INPUT_OK_BUTTON)
										&& (!stopSignedFinalDocHashThread));
								if (stopSignedFinalDocHashThread) {
									return;
								}
							} catch (IOException excp) {
								log.severe(excp.getMessage());
							}
						}
						try {
							byte[] buffer;
							// The pad may need time to produce the signed hash, so the transfer
							// RAM is read again every 50 ms until its first byte is non-zero.
							do {
								sendFeature(new byte[] { HID_CMD_CLEAR_TRANSFER_RAM, 0x00 },
										hidDevice);
								sendFeature(
										new byte[] { HID_CMD_COPY_DATA_TO_RAM,
												HID_COPYDATA_ID_SIGNED_DOCHASH },
										hidDevice);
								buffer = readTransferRam(hidDevice);
								try {
									Thread.sleep(50);
								} catch (InterruptedException interEx) {
									log.log(Level.INFO, interEx.getMessage(), interEx);
								}
							} while ((buffer[0] == 0x0) && (!stopSignedFinalDocHashThread));
							// The result is stored and sent only if no stop arrived while waiting.
							if (!stopSignedFinalDocHashThread) {
								signedFinalDocHash = buffer;
								window.call("onStaticAppletSignedFinalDocHash",
										new Object[]{buffer});
							}
							return;
						} catch (IOException excp) {
							log.severe(excp.getMessage());
						}
					}
				});
				signedFinalDocHashThread.start();
			} else {
				// export mode, when it's not possible to display the hash on the hash dialog
				// just build a DigestInfo structure that contains the doc hash
				try {
					/*  ASN.1:
					 * 	30 31	Sequence len=0x31
					 * 	30 0d	Sequence len=0x0d
					 * 	06 09	OID len=0x09
					 * 	60 86 48 01 65 03 04 02 01
					 * 	05 00						Null
					 * 	04 20						Octet String
					 * 	<32-Byte SHA-256 Hash>
					 * */
					byte[] data = new byte[] { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
							0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };
					// The 19-byte prefix declares a 32-byte hash, so a SHA-256 hash gives a
					// 51-byte block, which matches the outer length 0x31 plus its two header
					// bytes.
					byte[] dataToEncrypt = new byte[data.length + finalDocumentHash.length];
					System.arraycopy(data, 0, dataToEncrypt, 0, data.length);
					System.arraycopy(finalDocumentHash, 0, dataToEncrypt, data.length, finalDocumentHash.length);

					// Encrypts the DigestInfo block with the applet's private key, so it can be
					// checked with the public key in the certificate from getDeviceCertificate.
					Cipher rsaCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
					rsaCipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
					rsaCipher.update(dataToEncrypt);
					byte[] out = rsaCipher.doFinal();
					signedFinalDocHash = out;
					window.call("onStaticAppletSignedFinalDocHash", new Object[]{out});
				} catch (Exception e) {
					log.severe(e.getMessage());
				}

			}
		} catch (IOException excp) {
			log.log(Level.SEVERE, excp.getMessage(), excp);
		}
	}

	@Override
	public String getSignedFinalDocHash() {
		return base64Encode(signedFinalDocHash);
	}

	@Override
	public String getDeviceCertificate() {
		if (!withHashDialog) {
			// export mode - return a certificate issued by the bundled root certificate
			if (!emulationModeCerts.keySet().contains(hidDeviceInfo.getSerialNumberString())) {
				try {
					Provider bcProvider = new BouncyCastleProvider();
					Security.addProvider(bcProvider);
					KeyStore ks = KeyStore.getInstance("PKCS12", bcProvider);

					// The keystore, its password and the entry alias all come from the inherited
					// Base64 fields; the same alias names both the private key and the issuing
					// certificate.
					ks.load(new ByteArrayInputStream(Base64.decode(dummydata1)),
							new String(Base64.decode(dummydata2)).toCharArray());

					// Now we create the EE Certificate
					PrivateKey privateKey = (PrivateKey) ks.getKey(new String(Base64.decode(dummydata3)),
							new String(Base64.decode(dummydata2)).toCharArray());

					// And build a certificate supplying subject name, serial no, validity
					// etc.
					long now = System.currentTimeMillis();
					Date startDate = new Date(now);
					String uuid;
					try {
						// This path exists on Linux; where it can't be read, "N/A" goes into the
						// subject instead.
						uuid = new String(Files.readAllBytes(new File("/sys/devices/virtual/dmi/id/product_uuid").toPath()));
					} catch (Exception e) {
						uuid = "N/A";
					}

					// The subject carries the pad serial, the machine id and the local user name,
					// so certificates differ per pad, machine and user.
					X500Name dnName = new X500Name("emailAddress=info@pad-vendor.example," +
							"CN=Pad S/N " + hidDevice.getHidDeviceInfo().getSerialNumberString() + " PC-ID " + uuid +
							" of " + System.getProperty("user.name") + "," +
							"O=Pad Vendor GmbH,L=Sampletown,ST=Sample State,C=DE");

					// The current time in milliseconds doubles as serial number and as validity
					// start, and the validity ends one calendar year later.
					BigInteger certSerialNumber = new BigInteger(Long.toString(now)); // <-- Using the
																						// current
																						// timestamp
																						// as the
																						// certificate
																						// serial
																						// number

					Calendar calendar = Calendar.getInstance();
					calendar.setTime(startDate);
					calendar.add(Calendar.YEAR, 1); // <-- 1 Yr validity

					Date endDate = calendar.getTime();

					String signatureAlgorithm = "SHA256WITHRSA"; // <-- Use appropriate signature
																	// algorithm based
																	// on your keyPair algorithm.

					ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm).setProvider(bcProvider)
							.build(privateKey);

					X509Certificate rootCertificate = (X509Certificate) ks.getCertificate(new String(Base64.decode(dummydata3)));

					JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(rootCertificate,
							certSerialNumber, startDate, endDate, dnName, keyPair.getPublic());

					// Extensions --------------------------
					// Basic Constraints
					BasicConstraints basicConstraints = new BasicConstraints(false); // <-- true for CA, false for EndEntity

					DigestCalculator digCalc = new BcDigestCalculatorProvider().get(
							new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1));
					X509ExtensionUtils extensionUtils = new X509ExtensionUtils(digCalc);

					// Subject public key info for the SubjectKeyIdentifier extension
					SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

					certBuilder.addExtension(Extension.basicConstraints, false, basicConstraints);
					// The authority key identifier is copied from the issuing certificate's own
					// authority key identifier extension.
					certBuilder.addExtension(Extension.authorityKeyIdentifier, false,
							AuthorityKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(
									rootCertificate.getExtensionValue(Extension.authorityKeyIdentifier.getId()))));
					certBuilder.addExtension(Extension.subjectKeyIdentifier, false,
							extensionUtils.createSubjectKeyIdentifier(subPubKeyInfo));
					certBuilder.addExtension(Extension.keyUsage, false,
							new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));

					X509Certificate cert = new JcaX509CertificateConverter().setProvider(bcProvider).getCertificate(
							certBuilder.build(contentSigner));
					// Cached before encoding, so later calls for this serial take the else branch
					// and return the same bytes.
					emulationModeCerts.put(hidDeviceInfo.getSerialNumberString(), cert);
					byte[] certificate = cert.getEncoded();
					return base64Encode(certificate);
				} catch (Exception e) {
					log.severe(e.getMessage());
				}
			} else {
				try {
					return base64Encode(
							emulationModeCerts.get(hidDeviceInfo.getSerialNumberString()).getEncoded());
				} catch (Exception e) {
					log.severe(e.getMessage());
				}
			}
		} else {
			try {
				// Same clear, copy, read sequence as getNotaryInfo, with a different data id.
				sendFeature(new byte[] { HID_CMD_CLEAR_TRANSFER_RAM, 0x00 }, hidDevice);
				sendFeature(new byte[] { HID_CMD_COPY_DATA_TO_RAM, HID_COPYDATA_ID_CERTIFICATE },
						hidDevice);
				return base64Encode(readTransferRam(hidDevice));
			} catch (IOException exception) {
				log.log(Level.SEVERE, exception.getMessage(), exception);
			}
		}
		return null;
	}

	@Override
	public String getNotaryInfo() {
		try {
			sendFeature(new byte[] { HID_CMD_CLEAR_TRANSFER_RAM, 0x00 }, hidDevice);
			sendFeature(new byte[] { HID_CMD_COPY_DATA_TO_RAM, HID_COPYDATA_ID_NOTARY_INFO },
					hidDevice);
			return base64Encode(readTransferRam(hidDevice));
		} catch (IOException exception) {
			log.log(Level.SEVERE, exception.getMessage(), exception);
		}
		return null;
	}

	@Override
	public void keepAlive() {
		log.info("keep alive ");
		// Each call pushes the watchdog's 10-second deadline forward.
		lastKeepAlive = System.currentTimeMillis();
	}

	/**
	 * Keeps devices with either vendor id whose product or manufacturer string starts with the
	 * fixed prefix, then opens the first one on interface 0. It returns null when none can be
	 * opened.
	 */
	private HidDevice deviceSearch() throws IOException {
		ArrayList<HidDeviceInfo> deviceInfoList = new ArrayList<HidDeviceInfo>();
		List<HidDeviceInfo> deviceList = PureJavaHidApi.enumerateDevices();
		if ((deviceList != null) && !deviceList.isEmpty()) {
			for (HidDeviceInfo device : deviceList) {
				log.info(device.toString());
				if (((device.getVendorId() == 0x22C9) || (device.getVendorId() == 0x1690))
						&& (((device.getProductString() != null) && device.getProductString().toLowerCase().startsWith("stepover"))
								|| ((device.getManufacturerString() != null)
										&& device.getManufacturerString().toLowerCase().startsWith("stepover")))) {
					log.info("found pad vendor device");
					deviceInfoList.add(device);
				}
			}
			hidDevicesList = new ArrayList<HidDevice>();
			for (HidDeviceInfo deviceInfo : deviceInfoList) {
				String path = deviceInfo.getPath();
				try {
					// if the last number in the device path is not "0", skip the device
					// it has to be done first before proceeding to open the device
					int interfaceNumber = Integer.parseInt(path.substring(path.lastIndexOf("_") + 1));
					if (interfaceNumber != 0) {
						continue;
					}
				} catch (NumberFormatException exp) {
					// path doesn't end with a number, use the interface number instead
					if ((deviceInfo.getInterfaceNumber() != null) && (deviceInfo.getInterfaceNumber() != 0)) {
						continue;
					}
				}

				// proceed with opening of the device
				HidDevice device = null;
				try {
					device = PureJavaHidApi.openDevice(deviceInfo);
				} catch (IOException excep) {
					log.info("open failed");
					continue;
				}
				log.info("open succeeded!");
				hidDevicesList.add(device);
				hidDeviceInfo = deviceInfo;
				// The cached component and mode indexes belong to the previous pad, so they are
				// cleared and looked up again on first use.
				components = null;
				signPadComponent = null;
				signatureMode = null;
				signatureConfirmMode = null;
				configurationComponent = null;
				return device;
			}
			log.info("no device found");
		}
		return null;
	}

	private byte[] sendFeature(byte[] feature, HidDevice device) throws IOException {
		return sendFeature(feature, device, true);
	}

	/**
	 * When returnReport is false, only the write happens and null is returned; sspSend uses this
	 * for its chunks and reads the answer separately.
	 */
	private byte[] sendFeature(byte[] feature, HidDevice device, boolean returnReport)
			throws IOException {
		int bufferSize;
		// On Linux a zero report id is put in front of the command, and the reply buffer is one
		// byte longer to hold it.
		if (isLinux) {
			// USB ReportID; always 0 (zero)
			bufferSize = 65;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write((byte) 0x00);
			baos.write(feature);
			feature = baos.toByteArray();
		} else {
			bufferSize = 64;
		}
		device.setFeatureReport(feature, feature.length);

		if (!returnReport) {
			return null;
		}
		// get Feature Report
		byte[] buffer = new byte[bufferSize];
		long timestamp = System.currentTimeMillis();
		// on Linux the command follows the report id
		Integer timeout = commandTimeOuts.get(feature[isLinux ? 1 : 0]);
		// Commands without an entry in commandTimeOuts get 1000 ms.
		if (timeout == null) {
			timeout = 1000;
		}
		int repeat = 0;
		boolean timedOut = false;
		int bytesRead;
		// Reads until a non-empty reply arrives, sleeping 50 ms between reads. On timeout the loop
		// breaks, and a last read of 0 bytes returns the zero-filled buffer instead of throwing.
		do {
			if (repeat > 0) {
				log.severe("HID REPEAT");
			}
			bytesRead = device.getFeatureReport(buffer, buffer.length);
			repeat++;
			if ((System.currentTimeMillis() - timestamp) > timeout) {
				log.severe("TIMED OUT");
				break;
			}
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				log.info(e.getMessage());
			}
		} while ((bytesRead == 0) || (bytesRead == -1));
		if (bytesRead == -1) {
			throw new IOException("couldn't read feature report");
		}
		// The leading report-id byte is removed, so callers get the same 64-byte layout on every
		// platform.
		if (isLinux // on Linux, the report id is added to the beginning
		) {
			byte desc[] = new byte[buffer.length - 1];
			System.arraycopy(buffer, 1, desc, 0, buffer.length - 1);
			return desc;
		} else {
			return buffer;
		}
	}

	/**
	 * Reads the pad's transfer RAM in chunks; the request carries a little-endian offset and the
	 * reply carries a count in bytes 4–5 with data from byte 6. A full chunk is 58 bytes (64 − 6),
	 * so 130 bytes arrive as 58, 58 and 14, and the short last chunk ends the loop.
	 */
	private byte[] readTransferRam(HidDevice device) throws IOException {
		short offset = 0;
		int bytesReceived = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		do {
			byte[] buffer = sendFeature(new byte[] { HID_CMD_READ_TRANSFER_RAM, 0x00,
					(byte) (offset & 0xff), (byte) ((offset >> 8) & 0xff), 0x00, 0x00 }, device);
			log.info("buffer length: " + buffer.length);
			// A reply that does not echo the command keeps the previous count: in the first round
			// that ends the loop with nothing read, and after a full chunk it requests the same
			// offset again.
			if (buffer[0] == HID_CMD_READ_TRANSFER_RAM) {
				bytesReceived = ByteBuffer.wrap(new byte[] { buffer[5], buffer[4] }).getShort();
				log.info("bytes received: " + bytesReceived);
				for (int loop = 6; loop < 6 + bytesReceived; loop++) {
					baos.write(buffer[loop]);
				}
				offset += bytesReceived;
			}
		} while (bytesReceived == 58);
		return baos.toByteArray();
	}

	private String base64Encode(byte[] data) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The same encoding as getSignatureImage's, so every Base64 value handed to the page
			// uses one format.
			Base64OutputStream os = new Base64OutputStream(baos, true);
			os.write(data);
			os.flush();
			os.close();
			return new String(baos.toByteArray(), "ASCII");
		} catch (IOException excp) {
			log.log(Level.SEVERE, excp.getMessage(), excp);
		}
		return null;
	}

	/**
	 * DuraSign covers exactly the two product ids also tested by isG12 and isG13.
	 */
	public boolean isDuraSign(HidDeviceInfo deviceInfo) {
		return ((deviceInfo.getProductId() == 0xce1) || (deviceInfo.getProductId() == 0xd01));
	}

	public boolean isG13(HidDeviceInfo deviceInfo) {
		return (deviceInfo.getProductId() == 0xd01);
	}

	public boolean isG12(HidDeviceInfo deviceInfo) {
		return (deviceInfo.getProductId() == 0xce1);
	}

	/**
	 * Only ever set, by startSigning and the 0xce button; nothing shown reads it.
	 */
	private volatile boolean acceptSignature;
	private volatile boolean stopInputReport = false;
	private byte[] components;
	/**
	 * Consulted by sendFeature with the command byte; commands not listed use the 1000 ms default.
	 */
	private static HashMap<Byte, Integer> commandTimeOuts = new HashMap<Byte, Integer>();
	private static ArrayList<HidDevice> hidDevicesList = new ArrayList<HidDevice>();
	private final boolean DEBUG = true;
	/**
	 * These cached SSP lookups are filled lazily and cleared by deviceSearch whenever a pad is
	 * opened.
	 */
	private Integer signatureConfirmMode;
	private Integer signatureMode;
	private Byte signPadComponent;
	private Byte configurationComponent;

	static {
		// per-command feature report timeouts in ms
		commandTimeOuts.put(MacLinuxSignapplet.HID_CMD_READ_BITMAP_PARAM, 2000);
		commandTimeOuts.put(MacLinuxSignapplet.HID_CMD_READ_TRANSFER_RAM, 25000);
		commandTimeOuts.put(MacLinuxSignapplet.HID_CMD_COPY_DATA_TO_RAM, 2000);
		commandTimeOuts.put(MacLinuxSignapplet.HID_CMD_GET_USER_INPUT, 2000);
		commandTimeOuts.put(MacLinuxSignapplet.HID_CMD_PAD_VERSION, 2000);
	}

	/**
	 * Builds a 61-byte message: the set command, the key zero-padded to 40 bytes and the value
	 * zero-padded to 20. It returns the pad's status byte, 0 when the component is not ready, and
	 * 3 on any exception, including a key over 40 characters or a value over 20 bytes, which make
	 * a padding size negative.
	 */
	public byte setConfiguration(String key, byte[] value) {
		try {
			if (!isConfigComponentReady()) {
				return 0;
			}
			byte[] fill1 = new byte[40 - key.length()];
			Arrays.fill(fill1, (byte) 0);
			byte[] fill2 = new byte[20 - value.length];
			Arrays.fill(fill2, (byte) 0);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(SSP_CONFIGURATION_VARIABLE_SET);
			baos.write(key.getBytes("US-ASCII"));
			baos.write(fill1);
			baos.write(value);
			baos.write(fill2);
			byte ret[] = sspSend(configurationComponent, baos.toByteArray());
			printBits(ret);
			return ret[1];
		} catch (Exception excp) {
			log.severe(excp.getMessage());
		}
		return 3;
	}

	/**
	 * Frames a component message as 0xf8, the bytes aa 55 02 (the same three as SSP_TOKEN), the
	 * component, a little-endian length of message.length − 1, the message, and a trailer of aa 55
	 * 00 twice. It then waits for the matching answer.
	 */
	public byte[] sspSend(byte component, byte[] message) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(CMD_SSP_MESSAGE_SEND);
		baos.write((byte) 0xaa);
		baos.write((byte) 0x55);
		baos.write((byte) 0x02);
		baos.write(component);
		baos.write((byte) (message.length - 1));
		baos.write((byte) ((message.length - 1) >> 8));

		baos.write(message);

		baos.write((byte) 0xaa);
		baos.write((byte) 0x55);
		baos.write((byte) 0x00);
		baos.write((byte) 0xaa);
		baos.write((byte) 0x55);
		baos.write((byte) 0x00);
		byte feature[] = baos.toByteArray();
		// Frames over 64 bytes are split. A 61-byte configuration message gives a 74-byte frame,
		// sent as 64 bytes plus one chunk of 0xf8 followed by the remaining 10 bytes and zeros up
		// to 63, because copyOfRange zero-pads past the end.
		if (feature.length > 64) {
			// first chunk of 64 bytes, then 0xf8-prefixed continuation chunks of 63 bytes
			sendFeature(Arrays.copyOfRange(feature, 0, 64), hidDevice, false);
			for (int loop = 0; loop <= (feature.length - 64) / 63; loop++) {
				ByteArrayOutputStream chunk = new ByteArrayOutputStream();
				chunk.write((byte) 0xf8);
				chunk.write(Arrays.copyOfRange(feature, 64 + loop * 63, 64 + (loop + 1) * 63));
				sendFeature(chunk.toByteArray(), hidDevice, false);
			}
		} else {
			printBits(feature);
			sendFeature(feature, hidDevice, false);
		}
		// The first message byte is the command the answer must echo.
		return sspReceive(component, message[0]);
	}

	/**
	 * Polls for an answer that echoes the receive command, has status byte 1 equal to 0, and names
	 * the same component and command. It gives up with null after 2000 ms.
	 */
	public byte[] sspReceive(byte component, byte message) throws IOException {
		byte[] answer = null;
		long timestamp = System.currentTimeMillis();
		int timeout = 2000;
		int retries = 0;
		do {
			if (++retries > 1) {
				log.severe("RETRY");
				printBits(answer);
			}
			answer = sendFeature(new byte[] { CMD_SSP_MESSAGE_RECEIVE }, hidDevice);
			if (System.currentTimeMillis() - timestamp > timeout) {
				log.severe("TIMEOUT");
				return null;
			}
		} while ((answer[0] != CMD_SSP_MESSAGE_RECEIVE) || (answer[1] != 0) || (answer[5] != component)
				|| (answer[8] != message));
		log.info("answer raw:");
		printBits(answer);
		log.info("component id: " + answer[5]);
		ByteBuffer bb = ByteBuffer.wrap(new byte[] { answer[7], answer[6] });
		log.info("reply length: " + (bb.getShort() + 1));
		// The result starts at the echoed command byte; a 64-byte answer gives 59 bytes, of which
		// the first 56 are copied and the last 3 stay zero. Byte 1 of the result is the status
		// that setConfiguration and getComponent read.
		byte[] ret = new byte[answer.length - 5];
		for (int loop = 8; loop < answer.length; loop++) {
			ret[loop - 8] = answer[loop];
		}
		return ret;
	}

	public void setPadMode(int mode) throws IOException {
		sendFeature(new byte[] { HID_CMD_SET_PAD_MODE, (byte) mode }, hidDevice);
	}

	/**
	 * The component overview is fetched once per opened pad. With a status of 1 in byte 1, byte 2
	 * is the count and the types follow from byte 3; for types 03 0B, type 0x0B gives index 1.
	 */
	public Byte getComponent(byte componentType) throws IOException {
		if (components == null) {
			components = sspSend((byte) 0, new byte[] { SSP_CMD_GET_COMPONENT_OVERVIEW });
			printBits(components);
		}
		if (components[1] == 1) {
			for (int loop = 0; loop < components[2]; loop++) {
				byte type = components[3 + loop];

				if ((type & 0xFF) == componentType) {
					log.info("pad component index: " + loop + " type:" + (type & 0xFF));
					return (byte) loop;
				}
			}
			log.severe("component not found: " + componentType);
		} else {
			log.severe("error getting component: " + componentType);
		}
		return null;
	}

	/**
	 * Mode ids are little-endian ints from byte 3 on, and the position in that list is returned,
	 * not the id. For the ids 0x0D then 0x00, asking for MT_SIGNATURE returns 1.
	 */
	public Integer getMode(byte component, int modeType) throws IOException {
		byte[] modes = sspSend(component, new byte[] { SSP_CMD_MODE_ENUMERATE });
		printBits(modes);
		log.info("mode count: " + modes[2]);
		int count = 0;

		for (int loop = 0; loop < modes[2] * 4; loop += 4) {
			ByteBuffer bb = ByteBuffer.wrap(
					new byte[] { modes[6 + loop], modes[5 + loop], modes[4 + loop], modes[3 + loop] });
			int mode = bb.getInt();
			if (mode == modeType) {
				return count;
			}
			count++;
		}

		log.severe("mode not found: " + modeType);
		return null;
	}

	/**
	 * Returns true for an empty array as well.
	 */
	public boolean isAllZero(byte[] buffer) {
		for (int loop = 0; loop < buffer.length; loop++) {
			if (buffer[loop] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Logs one line per byte with index, zero-padded binary and hex, for example "(0)00000101-05"
	 * for the value 5.
	 */
	public void printBits(byte bytes[]) {
		if (bytes == null) {
			log.severe("no data!");
			return;
		}
		String output = "\n";
		for (int loop = 0; loop < bytes.length; loop++) {
			String line = String.format("(%s)%8s-%s\n", loop,
					Integer.toBinaryString(bytes[loop] & 0xFF), Hex.encodeHexString(new byte[] { bytes[loop] }))
					.replace(' ', '0');
			output += line;
		}
		log.info(output + "\n\n");
	}

	private void setAcceptSignature(boolean state) {
		acceptSignature = state;
	}

	private boolean isAcceptSignature() {
		return acceptSignature;
	}

	private void setStopInputReport(boolean state) {
		stopInputReport = state;
	}

	private boolean isStopInputReport() {
		return stopInputReport;
	}

	private static final byte HID_CMD_SET_PAD_MODE = 0x01;
	private static final byte HID_CMD_ENABLE_DRAWING = 0x02;
	private static final byte HID_CMD_PAD_VERSION = 0x11;
	private static final byte HID_CMD_READ_BITMAP_PARAM = 0x12;
	private static final byte HID_CMD_SET_PRE_DOC_HASH = 0x14;
	private static final byte HID_CMD_SET_FINAL_DOCUMENT_HASH = 0x15;
	private static final byte HID_CMD_READ_TRANSFER_RAM = 0x18;
	private static final byte HID_CMD_CLEAR_TRANSFER_RAM = 0x24;
	private static final byte HID_CMD_GET_STATUS = 0x27;
	private static final byte HID_CMD_GET_PAD_MODE = 0x29;
	private static final byte HID_CMD_COPY_DATA_TO_RAM = 0x38;
	private static final byte HID_CMD_GET_USER_INPUT = 0x39;
	private static final byte HID_CMD_CREATE_SIGNATURE_RECTANGLE = 0x65;
	private static final byte HID_CMD_DIALOG = (byte) 0xdc;
	private static final byte CMD_SSP_MESSAGE_SEND = (byte) 0xf8;
	private static final byte CMD_SSP_MESSAGE_RECEIVE = (byte) 0xf9;
	private final static int SSP_TOKEN = 0xAA5502; // magic word

	private static final byte HID_COPYDATA_ID_RSAENC_AESKEY = 0x0;
	private static final byte HID_COPYDATA_ID_SIGNED_DOCHASH = 0x1;
	private static final byte HID_COPYDATA_ID_PUBLIC_KEY1 = 0x2;
	private static final byte HID_COPYDATA_ID_CERTIFICATE = 0x3;
	private static final byte HID_COPYDATA_ID_NOTARY_INFO = 0x4;
	private static final byte HID_USER_INPUT_NO_BUTTON = 0x0;
	private static final byte HID_USER_INPUT_OK_BUTTON = 0x1;
	private static final byte HID_USER_INPUT_REPEAT_BUTTON = 0x2;
	private static final byte HID_USER_INPUT_CANCEL_BUTTON = 0x3;
	private static final byte SSP_CMD_MODE_ENUMERATE = 0x12;
	private static final byte SSP_CMD_GET_COMPONENT_OVERVIEW = 0x10;
	private static final byte SSP_BUTTON_LAST_EVENT_GET_SIGN = 0x12;
	private static final byte SSP_BUTTON_LAST_EVENT_GET = 0x10;
	private static final byte SSP_CMD_MODE_SEND = 0x13;
	private static final byte SSP_CONFIGURATION_VARIABLE_SET = 0x14;
	private static final byte MT_SIGNATURE_CONFIRM = 0x0D;
	private static final byte MT_SIGNATURE = 0x00;
	private static final byte SIGN_PAD_COMPONENT = 0x0B;
	private static final byte CONFIGURATION_COMPONENT = 0x03;
	private static final int CPR_SUCCESS = 1;

	/**
	 * Looks up the configuration component once, then polls its status as a little-endian int from
	 * result bytes 2–5, up to 10 times, sleeping 500 ms after each try. Statuses 0 and 3 count as
	 * ready; anything else after the last try, or an exception, gives false.
	 */
	private boolean isConfigComponentReady() {
		try {
			if (configurationComponent == null){
				configurationComponent = getComponent(CONFIGURATION_COMPONENT);
			}

			int retries = 10;
			int status;
			do {
				byte result[] = sspSend(configurationComponent, new byte[] { SSP_CMD_GET_COMPONENT_OVERVIEW });
				printBits(result);
				status = ByteBuffer.wrap(new byte[] { result[5], result[4], result[3], result[2] }).getInt();
				Thread.sleep(500);
				retries--;
			} while ((status != 0) && (status != 3) && (retries != 0));

			if ((status != 0) && (status != 3)) {
				log.severe("config component busy!");
				return false;
			} else {
				return true;
			}
		} catch (Exception excp){
			log.log(Level.SEVERE, excp.getMessage(), excp);
		}
		return false;
	}

}
