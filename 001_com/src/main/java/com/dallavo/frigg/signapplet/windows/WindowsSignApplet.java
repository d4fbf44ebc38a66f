/*
 * Drives a signature pad on behalf of a page script: it finds the first signing device, configures
 * it for a capture task and reports results by calling functions on the page's window object.
 * startSigning sends a configuration and starts a signer; the default capture task polls the pad's
 * pixel buffer into currentSignatureImage until the signature is accepted, finished or stopped,
 * and then stores the bio data. getSignatureImage, getBioData, getEncryptedAesKey and
 * setFinalDocHash then read results from the pad library. A keep-alive thread started in init
 * watches for the pad being unplugged and for missing keepAlive calls, and stops or tears down the
 * session when either happens. Worker threads and page calls share volatile flags such as
 * stopSignature, stopSignedFinalDocHashThread and disconnected, and stop and stopSigning set these
 * flags before joining the threads that read them.
 */
package com.dallavo.frigg.signapplet.windows;

import com.mortennobel.imagescaling.MultiStepRescaleOp;
import com.dallavo.frigg.signapplet.AbstractSignApplet;
import com.dallavo.frigg.signapplet.AppletSignService;
import com.dallavo.frigg.signapplet.maclinux.HidDeviceInfo;
import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.messages.ConfigurationMessage;
import com.dallavo.opensignatureapi.device.messages.GetBioDataMessage;
import com.dallavo.opensignatureapi.device.messages.GetBioDataMessageReply;
import com.dallavo.opensignatureapi.helpers.OpenSignatureException;
import com.dallavo.opensignatureapi.jna.sopad.BioData;
import com.dallavo.opensignatureapi.jna.sopad.SOPAD_TDataFrameEx;
import com.dallavo.opensignatureapi.jna.sopad.Sopadd2cLibrary;
import com.dallavo.opensignatureapi.signer.SoDefaultSigner;
import com.dallavo.opensignatureapi.signer.decorator.SignatureDecorator;
import com.dallavo.opensignatureapi.signer.meta.SoSignatureDecoratorMeta;
import com.dallavo.opensignatureapi.signer.task.AbstractSignTask;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import netscape.javascript.JSObject;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.jopensignature.sign.ApplyDocumentRenderer;
import org.jopensignature.sign.BaseMessage;
import org.jopensignature.sign.DocumentRenderer;
import org.jopensignature.sign.MetaInfoField;
import org.jopensignature.sign.Rectangle;
import org.jopensignature.sign.ReplyReceiver;
import org.jopensignature.sign.ReplyableMessage;
import org.jopensignature.sign.SignatureContext;
import org.jopensignature.sign.SignatureListener;
import org.jopensignature.sign.SignatureResult;
import org.jopensignature.sign.SignatureServiceProvider;
import org.jopensignature.sign.SignatureServiceProviderLookUp;
import org.jopensignature.sign.Signer;
import org.jopensignature.sign.SigningDevice;

/**
 * Holds one signing session at a time; the device handle, service provider and service loader are
 * static and so shared by every instance, while flags, threads and the signer belong to the
 * instance.
 */
public class WindowsSignApplet extends AbstractSignApplet {

  private static final long serialVersionUID = -6665810985829341567L;

  int currentFrame = 0;

  long lastUpdate = 0;

  volatile boolean signingStarted = false;

  String[] devices;

  /**
   * Set from deviceSearch in start and executeDeviceSearch, and cleared in destroy; null means no
   * pad, which getDeviceCount reports as 0.
   */
  private static SoSigningDevice hidDevice;

  /**
   * Looked up once for the class and used both to list devices in deviceSearch and to create
   * signers in startSigning.
   */
  private final static SignatureServiceProvider serviceProvider = SignatureServiceProviderLookUp.getDefaultSignatureServiceProvider();

  /**
   * ServiceLoader keeps the providers it has created, so startSigning, stop and destroy see the
   * same AppletSignService instances on each iteration.
   */
  private static final ServiceLoader<AppletSignService> signTaskLoader = ServiceLoader.load(AppletSignService.class);

  private static HidDeviceInfo hidDeviceInfo;

  int width, height;
  int firmwareVersion;

  // SoPad is open
  boolean padOpened = false;

  // true while document viewing is active on a colour pad
  boolean docView = false;

  static boolean isWindows = false;

  static boolean isLinux = false;

  // stream for received biodata
  volatile DataOutputStream bioDataOutputStream;

  /**
   * Receives the packed bio data records written through bioDataOutputStream; getBioData reads it
   * after the reply latch is released.
   */
  volatile ByteArrayOutputStream bioDataByteArrayOutputStream;

  volatile ByteBuffer bioDataByteBuffer;

  /**
   * Time of the last keepAlive call; 0 disarms the ten-second timeout in the keep-alive thread,
   * and startSigning and stopSigning reset it to 0.
   */
  volatile long lastKeepAlive = 0L;

  /**
   * Set by the capture task to its own thread, so stop and stopSigning can wait for it to end.
   */
  Thread signatureImageThread;

  /**
   * Thread started by setFinalDocHash; it reads stopSignedFinalDocHashThread to end its polling
   * early.
   */
  Thread signedFinalDocHashThread;

  Thread keepAliveThread;

  volatile boolean stopSignedFinalDocHashThread = false;

  /**
   * Ends the keep-alive loop after its current round; set by destroy or by the loop itself after a
   * missed keep-alive.
   */
  volatile boolean stopKeepAliveThread = false;

  // signed final document hash
  private volatile byte[] signedFinalDocHash = new byte[0];

  /**
   * Passed to the device configuration; startSigning keeps this value when given null and replaces
   * 0 with Integer.MAX_VALUE.
   */
  private int signatureTimeout = 2000;

  /**
   * Chooses which path setFinalDocHash takes and which way startSigning sets the two driver option
   * flags.
   */
  private boolean withHashDialog = false;

  private static final Logger log = Logger.getLogger(WindowsSignApplet.class.getSimpleName());

  /**
   * Kept across startSigning calls, so a task chosen once is reused when no service matches in a
   * later call.
   */
  private AbstractSignTask signTask = null;

  /**
   * Created by startSigning for hidDevice; stop and stopSigning read it to find the renderer and
   * the signer thread.
   */
  private Signer signer;

  /**
   * Keeps the page window that every onStaticApplet callback in this class is sent to.
   */
  public WindowsSignApplet(JSObject window) {
    this.window = window;
  }

  /**
   * Lock shared by executeDeviceSearch and destroy, so destroy waits for a running device search
   * to end before marking the pad connection for reset.
   */
  static final Object soPadResetToken = new Object();

  /**
   * Listener of the latest default capture task; finishSigning forwards to its onAccept, and it is
   * null until such a task has run.
   */
  SoDeviceConfiguration.SignatureButtonsListener signatureButtonsListener;

  /**
   * Set by the keep-alive thread when the pad goes away and cleared by startSigning; while set,
   * stop and stopSigning skip stopCapture, the capture task skips its final driver call and
   * destroy skips waiting on soPadResetToken.
   */
  boolean disconnected;

  /**
   * NEXT, PREV and ROTATE90 are the button identifiers the capture task passes to
   * SOPAD_SetLcdButtonOptions on generation 13 pads.
   */
  private final int HID_CMD_BUTTON_NEXT = 202;

  private final int HID_CMD_BUTTON_PREV = 203;

  private final int HID_CMD_BUTTON_ROTATE = 205;

  private final int HID_CMD_BUTTON_ROTATE90 = 209;

  @Override
  public void init() {
    // Starts the keep-alive thread only when none exists; the class lock keeps two concurrent init
    // calls from both seeing a null thread.
    synchronized (WindowsSignApplet.class) {
      if (keepAliveThread == null) {
        stopKeepAliveThread = false;
        keepAliveThread = new Thread(new Runnable() {

          @Override
          public void run() {
            // Runs one check per second until stopKeepAliveThread is set, either by destroy or by
            // a missed keep-alive below.
            do {
              // check if device is removed
              if (hidDevice != null) {
                log.info("check device connected");
                // When the pad with this identifier is no longer reported available, the whole
                // session is stopped and destroyed from this thread and the page is told
                // DISCONNECT.
                if (!Sopadd2cLibrary.INSTANCE.SOPAD_isPadavAvailable(hidDevice.getIdentifier())) {
                  disconnected = true;
                  log.info("device disconnected!!");
                  stop(true);
                  log.info("stopped");
                  // Cleared before destroy, because destroy joins keepAliveThread and joining the
                  // current thread would block forever.
                  keepAliveThread = null;
                  destroy(true);
                  log.info("detsroyed");
                  window.call("onStaticAppletError", "DISCONNECT");
                  log.info("on error called");
                  return;
                }
              }

              long timestamp = System.currentTimeMillis();
              // Only armed once keepAlive has been called; for example a last call at 1000 and a
              // check at 11001 gives 10001, over the limit, so signing and the hash thread are
              // asked to stop, the renderer is removed and this loop ends.
              if (lastKeepAlive > 0 && timestamp - lastKeepAlive > 10000) {
                log.info("missing keep alive, stopping threads, if any");
                stopSignature = true;
                stopSignedFinalDocHashThread = true;
                lastKeepAlive = 0;
                stopKeepAliveThread = true;
                removeDocumentRenderer();
              }

              try {
                Thread.sleep(1000L);
              } catch (InterruptedException excp) {
                log.info("keep alive thread interrupted");
              }

            } while (!stopKeepAliveThread);
          }
        });
        log.info("start keep alive listener");
        keepAliveThread.start();
      }
    }
  }

  /**
   * Looks for a pad and tells the page the applet is loaded even when none was found or the search
   * threw, leaving it to getDeviceCount to tell whether a pad exists.
   */
  @Override
  public void start(JSObject window) {
    log.info("start called");
    try {
      hidDevice = deviceSearch();
      if (hidDevice == null) {
        log.info("no device found!");
      } else {
        log.info("device found:" + hidDevice.getIdentifier());
      }
    } catch (IOException exception) {
      log.log(Level.SEVERE, exception.getMessage(), exception);
    }
    window.call("onStaticAppletLoaded", null);
  }

  /**
   * Tears down a running session: each service task is stopped first, then the stop flags are set
   * and the capture and hash threads are joined, then the renderer is removed and capture stopped
   * unless the pad is gone.
   */
  @Override
  public void stop(boolean disconnect) {
    log.info("stop called, disconnect: " + disconnect);
    try {
      for (AppletSignService appletSignTask : signTaskLoader) {
        log.info("going through signtasks");
        appletSignTask.stop(disconnect);
      }
      stopSignature = true;
      stopSignedFinalDocHashThread = true;

      if (signatureImageThread != null) {
        log.info("signature image thread STOP");
        // The capture loop rechecks stopSignature after each 100 ms sleep, so it leaves the loop
        // shortly after the flag set above.
        signatureImageThread.join();
        log.info("signature image thread stopped");
      }

      if (signedFinalDocHashThread != null) {
        log.info("signed final doc hash thread STOP");
        // In the hash dialog path the hash thread checks its stop flag after each 500 ms poll.
        signedFinalDocHashThread.join();
        log.info("signed final doc hash thread stopped");
      }

      log.info("checking document renderer");
      if (signer != null && signer.getSigningDevice() != null &&
          ((SoSigningDevice)signer.getSigningDevice()).getRenderer() != null) {
        log.info("remove document renderer");
        removeDocumentRenderer();
      }

      // stopCapture is skipped when the pad is gone, either because the caller says so or because
      // the keep-alive thread found it missing.
      if (!disconnect && !disconnected) {
        log.info("stop capture");
        LibraryBridge.INSTANCE.stopCapture(true);
      }
      log.info("stop finished");
    } catch (InterruptedException e) {
      log.log(Level.INFO, "stop signature interuppted", e);
    }
  }

  /**
   * Ends the keep-alive thread, drops the device, destroys each service task and, unless the pad
   * is gone, waits out any device search before setting resetSoPadCom.
   */
  @Override
  public void destroy(boolean disconnect) {
    log.info("destroy called");
    try {
      stopKeepAliveThread = true;
      if (keepAliveThread != null) {
        // The keep-alive loop ends after its current one-second sleep, so this join can take up to
        // about a second.
        keepAliveThread.join();
        log.info("keep alive thread stopped");
      }
    } catch (InterruptedException e) {
      log.info("keep alives stop interrupted");
    }

    log.info("reseting");
    hidDevice = null;
    keepAliveThread = null;
    for (AppletSignService appletSignTask : signTaskLoader) {
      appletSignTask.destroy(disconnect);
    }
    if (!disconnect && !disconnected) {
      // The empty block only acquires and releases the lock, which makes destroy wait until a
      // device search in executeDeviceSearch has finished.
      synchronized (soPadResetToken) {
      }
    }
    resetSoPadCom = true;
    log.info("destroy finished");
  }

  /**
   * Prepares and starts one signing run: resets per-run state, sets the driver flags, picks a
   * capture task, sends the configuration to the pad, creates a signer and starts it with a
   * rectangle scaled from the page's values. The capture task is handed to the device
   * configuration; it records its own thread and reports back through window callbacks.
   */
  @Override
  public synchronized void startSigning(double x, double y, double width, double height, int resolution, int page, final String signSession,
                                        final Integer signatureTimeout) {
    log.info("start signing called");
    if (signatureTimeout != null) {
      // 0 means no limit and becomes Integer.MAX_VALUE; a null argument keeps the value from the
      // previous run.
      if (signatureTimeout == 0) {
        this.signatureTimeout = Integer.MAX_VALUE;
      } else {
        this.signatureTimeout = signatureTimeout;
      }
    }
    // the value that the page last gave with getPreliminaryData
    this.withHashDialog = super.withHashDialog;
    // These resets keep flags and results from an earlier run from ending or feeding this one.
    this.signSession = signSession;
    stopSignature = false;
    signingStarted = false;
    this.signedFinalDocHash = new byte[0];
    currentSignatureImage = null;
    // Disarms the keep-alive timeout until the page calls keepAlive again.
    lastKeepAlive = 0;
    disconnected = false;
    log.info("before config");

    // Both driver option flags follow withHashDialog: set when there is no hash dialog, cleared
    // when there is one.
    if (!withHashDialog) {
      // SetDriverOptions1Flag 128 OPTIONS1_PAD_NOHASHCONFIRMATION
      Sopadd2cLibrary.INSTANCE.SOPAD_setDriverOptions1Flag(128, true);
      // SetDriverOptions1Flag 2048 OPTIONS1_PAD_NODFKTLOGOS
      Sopadd2cLibrary.INSTANCE.SOPAD_setDriverOptions1Flag(2048, true);
    } else {
      // SetDriverOptions1Flag 128 OPTIONS1_PAD_NOHASHCONFIRMATION
      Sopadd2cLibrary.INSTANCE.SOPAD_setDriverOptions1Flag(128, false);
      // SetDriverOptions1Flag 2048 OPTIONS1_PAD_NODFKTLOGOS
      Sopadd2cLibrary.INSTANCE.SOPAD_setDriverOptions1Flag(2048, false);
    }

    // Every service is asked; the last one whose canHandle accepts this applet wins, since later
    // matches overwrite earlier ones.
    for (AppletSignService appletSignTask : signTaskLoader) {
      if (appletSignTask.canHandle(this)) {
        signTask = appletSignTask;
      }
    }

    if (signTask == null) {
      // Default capture task, built only when no service task has been chosen.
      signTask = new AbstractSignTask() {

        boolean isGen12 = false;

        boolean isGen13 = false;

        public void run() {
          // Each run clears the previous outcome flags before capture starts, so a new run does
          // not end at once on an old accept, repeat or cancel.
          resetSigningFinished();
          isGen12 = ((SoSigningDevice)signer.getSigningDevice()).isGeneration(12);
          isGen13 = ((SoSigningDevice)signer.getSigningDevice()).isGeneration(13);

          acceptSignature = false;
          repeatSigning = false;
          cancelSigning = false;
          // Recorded so stop and stopSigning can join or wait on the thread that runs this task.
          signatureImageThread = Thread.currentThread();
          log.info("run...");

          // capture image from pad
          try {

            // The button setup depends on whether a document renderer is set and on the pad
            // generation; pads of other generations get no button setup here.
            if (((SoSigningDevice)signer.getSigningDevice()).getRenderer() != null) {
              log.info("renderer set, setting doc view signature image");
              if (isGen13) {
                Sopadd2cLibrary.INSTANCE.SOPAD_SetLcdButtonOptions(HID_CMD_BUTTON_NEXT, 6, 0, 0, 0);
                Sopadd2cLibrary.INSTANCE.SOPAD_SetLcdButtonOptions(HID_CMD_BUTTON_PREV, 6, 0, 0, 0);
                Sopadd2cLibrary.INSTANCE.SOPAD_SetLcdButtonOptions(HID_CMD_BUTTON_ROTATE90, 6, 0, 0, 0);
              } else if (isGen12) {
                LibraryBridge.INSTANCE.setButtonsDuringSignatureVisible(true, true);
              }
              setDocViewSignatureImage();
            } else {
              if (isGen13) {
                Sopadd2cLibrary.INSTANCE.SOPAD_SetLcdButtonOptions(HID_CMD_BUTTON_NEXT, 0, 0, 0, 0);
                Sopadd2cLibrary.INSTANCE.SOPAD_SetLcdButtonOptions(HID_CMD_BUTTON_PREV, 0, 0, 0, 0);
                Sopadd2cLibrary.INSTANCE.SOPAD_SetLcdButtonOptions(HID_CMD_BUTTON_ROTATE90, 0, 0, 0, 0);
              } else if (isGen12) {
                LibraryBridge.INSTANCE.setButtonsDuringSignatureVisible(true, false);
              }
            }

            // Button presses arrive here from the pad library; repeat and cancel set their flags
            // and tell the page, while accept only sets acceptSignature once signing has started.
            signatureButtonsListener = new SoDeviceConfiguration.SignatureButtonsListener() {

              public void onRepeat() {
                repeatSigning = true;
                window.call("onStaticAppletSignatureRepeat", null);
              }

              public void onCancel() {
                cancelSigning = true;
                window.call("onStaticAppletSignatureCancel", null);
              }

              @Override
              public void onAccept() {
                if (isSigningStarted()) {
                  acceptSignature = true;
                } else if (isGen12 || isGen13) {
                  // accept works as repeat before signing has started
                  onRepeat();
                }
              }
            };
            LibraryBridge.INSTANCE.setSignatureButtonsListener(signatureButtonsListener);

            // A fixed signature area, sized per generation, is set only when there is no document
            // renderer; other generations set none here.
            if (((SoSigningDevice)signer.getSigningDevice()).getRenderer() == null) {
              if (((SoSigningDevice)signer.getSigningDevice()).isGeneration(12)) {
                LibraryBridge.INSTANCE.setSignatureRectangle(0, 272, 728, 208, 0);
              } else if (((SoSigningDevice)signer.getSigningDevice()).isGeneration(13)) {
                LibraryBridge.INSTANCE.setSignatureRectangle(39, 293, 867, 272, 0);
              }
            }

            // The page is told capture started only after startCapture returns without throwing.
            startCapture();
            window.call("onStaticAppletCaptureStarted");
            log.info("after start capture");
            // Polls every 100 ms; the exit condition reduces to signingButtonsVisible ||
            // !acceptSignature, so accept ends the loop only when the signing buttons are hidden,
            // while finishing or stopping always ends it.
            do {
              synchronized (WindowsSignApplet.this) {
                // get mapped pixelsbuffer
                if (Sopadd2cLibrary.INSTANCE.SOPAD_GetDriverLong(33 /* SOPAD_DRV_LNG_MAPPED_PIXELSBUFFER */) != 0) {
                  // get bitmap from pixelsbuffer
                  BufferedImage signatureBitmap = getSignatureBitmap();
                  // A null bitmap keeps the last good image instead of clearing it.
                  if (signatureBitmap != null)
                    currentSignatureImage = signatureBitmap;
                }
              }
              try {
                Thread.sleep(100L);
              } catch (InterruptedException e) {
                log.log(Level.INFO, e.getMessage(), e);
              }
            } while (!isSigningFinished() && !stopSignature && (signingButtonsVisible || (!signingButtonsVisible && !acceptSignature)));

            log.info("signature image loop stopped");

            if (!disconnected)
              // the signature image is no longer required
              Sopadd2cLibrary.INSTANCE.SOPAD_SetDriverLong(48 /* SOPAD_DRV_LNG_REQUEST_IMAGE */, 0);

          } catch (OpenSignatureException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            window.call("onStaticAppletError", e.getMessage());
            return;
          }

          // get bio data
          // only if signing has not been stopped via 'stopSigning' method
          if (acceptSignature || !stopSignature) {
            // Bio data is read when the loop ended by accept or without a stop; a stop without
            // accept skips it. The key must be 256 bytes, otherwise the page gets an error and no
            // bio data is stored on the device.
            BioData bioData = LibraryBridge.INSTANCE.getBioData();
            if (bioData.getEncryptedAesKey().length != 256) {
              window
                  .call("onStaticAppletError", "error receiving encrypted aes key, wrong length: " + bioData.getEncryptedAesKey().length);
              return;
            }
            ((SoSigningDevice)signer.getSigningDevice()).setBioData(bioData);
            log.info("signing finished");

            window.call("onStaticAppletSignatureFinished", 3, getSignSession());
          }
        }
      };
    }

    // The configuration carrying the chosen task goes to the pad before the signer is created for
    // that pad.
    SoDeviceConfiguration config = new SoDeviceConfiguration(1,
                                                             this.signatureTimeout, false, false,
                                                             signTask);
    config.setSigningTimeout(this.signatureTimeout);

    // send configuration message to device
    hidDevice.send(new ConfigurationMessage(config));
    signer = serviceProvider.createSigner(hidDevice);

    // create signature decorator
    SignatureDecorator signatureDecorator = new SignatureDecorator() {
      // Draws a 4 pixel red frame along the signature rectangle onto the given image and returns
      // that same image.
      public BufferedImage decorate(BufferedImage bufferedImage, Rectangle rectangle) {
        Graphics2D graphics = bufferedImage.createGraphics();
        graphics.setColor(Color.RED);
        graphics.setStroke(new BasicStroke(4));
        graphics.drawRect((int)rectangle.getX(), (int)rectangle.getY(), (int)rectangle.getWidth(), (int)rectangle.getHeight());
        return bufferedImage;
      }
    };

    MetaInfoField[] si = {
    // enable signature decoration
        new SoSignatureDecoratorMeta(signatureDecorator)
    };

    // Each value is scaled by resolution/72 below; for example x = 144 with resolution 300 gives
    // 144 * 300 / 72 = 600.
    log.info("signature rect x: " + x + ",y:" + y + ",width:" + width + ",height:" + height + ",resolution:" + resolution + ",page:" + page);

    // create a signature rectangle
    Rectangle signatureRectangle = new Rectangle(resolution, ((x * resolution) / 72), ((y * resolution) / 72), ((width * resolution) / 72),
                                                 (height * resolution) / 72);

    SignatureContext signatureContext = new SignatureContext(null, si, page, signatureRectangle, true);

    log.info("start signing");
    // Colour pads get the same empty renderer message that removeDocumentRenderer sends before the
    // signer starts.
    if (hidDevice.getCapabilities().isColorSupported()) {
      ApplyDocumentRenderer applyDocumentRenderer = new ApplyDocumentRenderer(null);
      hidDevice.send(applyDocumentRenderer);
    }
    // The listener does nothing; results reach the page through the capture task's window
    // callbacks instead.
    signer.startSigning(signatureContext, new SignatureListener() {

      public void updateRendering(BufferedImage image) {
      }

      public void signatureFinished(SignatureResult result) {
      }
    });
  }

  /**
   * Stops the current run; showManufacturerLogo goes to stopCapture and also decides whether the
   * document renderer is removed.
   */
  @Override
  public synchronized void stopSigning(boolean showManufacturerLogo) {
    log.info("stop signing called with show manufacturer logo:" + showManufacturerLogo);
    try {
      // Order matters here. The stop flag is set first so the image loop can end. Then the image
      // thread and the signer thread are joined, and only after that is the hash thread stopped
      // and capture ended. The image loop takes this applet each round, so it is awaited with
      // wait, which lets go of the applet meanwhile.
      stopSignature = true;
      if (signatureImageThread != null) {
        log.info("signature image thread join...");
        while (signatureImageThread.isAlive()) {
          // wait needs this monitor, which the synchronized method holds; it is released for up to
          // 100 ms per round so the capture loop can take it.
          wait(100);
        }
        signatureImageThread = null;
      }
      log.info("signature image thread stopped");

      if (signer != null) {
        // getThread is only on SoDefaultSigner, hence the cast.
        Thread signerThread = ((SoDefaultSigner)signer).getThread();
        if (signerThread != null) {
          log.info("signer thread join...");
          signerThread.join();
          log.info("signer stopped...");
        }
      }

      stopSignedFinalDocHashThread = true;
      if (signedFinalDocHashThread != null) {
        log.info("signed final doc hash thread join...");
        signedFinalDocHashThread.join();
        signedFinalDocHashThread = null;
      }
      log.info("signed final doc hash thread stopped");
      
      if (!disconnected) {
        log.info("calling stop capture");
        LibraryBridge.INSTANCE.stopCapture(showManufacturerLogo);
        log.info("stop capture called");
      }

      if (showManufacturerLogo) {
        removeDocumentRenderer();
      }
      // Cleared so getSignatureImage returns an empty string until a new capture stores an image.
      currentSignatureImage = null;
    } catch (InterruptedException e) {
      log.log(Level.INFO, "stop signature interuppted", e);
    }
    // Runs even after an interrupt, so the keep-alive timeout is disarmed in both cases.
    lastKeepAlive = 0;
    log.info("stop signing finished");
  }

  /**
   * Lets the page accept as if the pad's accept button was pressed; before signing has started on
   * generation 12 or 13 pads this acts as repeat, and nothing happens before the first listener
   * exists.
   */
  @Override
  public void finishSigning() {
    if (signatureButtonsListener != null) {
      signatureButtonsListener.onAccept();
    }
  }

  /**
   * Returns the current signature image as base64 PNG text, or an empty string when there is none
   * or encoding fails.
   */
  @Override
  public synchronized String getSignatureImage(int width, int height, boolean withAlpha) {
    // Without alpha the size is scaled so the width becomes 1048 and the asked ratio is kept; for
    // example 524 by 100 gives factor 2 and so 1048 by 200.
    if (!withAlpha) {
      double factor = (double)1048 / (double)width;
      width = (int)(width * factor);
      height = (int)(height * factor);
    }
    // In document view the image is stretched to the asked size; otherwise it is fitted inside it
    // keeping its own ratio.
    if (currentSignatureImage != null && docView) {
      try {
        MultiStepRescaleOp resampleOp = new MultiStepRescaleOp(width, height);
        BufferedImage resizedImage = resampleOp.filter(currentSignatureImage, null);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Base64OutputStream os = new Base64OutputStream(bos, true);
        ImageIO.write(withAlpha ? createAlpha(resizedImage, 0) : resizedImage, "png", os);
        os.flush();
        os.close();
        return new String(bos.toByteArray());

      } catch (IOException e) {
        log.log(Level.SEVERE, e.getMessage(), e);
        window.call("onStaticAppletError", e.getMessage());
        return "";
      }
    } else if (currentSignatureImage != null && !docView) {
      // image has to keep the ratio
      int w, h;
      try {
        w = currentSignatureImage.getWidth();
        h = currentSignatureImage.getHeight();

        double targetRatio = (double)width / (double)height;
        double sourceRatio = (double)w / (double)h;

        double requiredWidth, requiredHeight;

        // Fit example: a 400 by 100 target has ratio 4 and an 800 by 400 image ratio 2, so the
        // height limits and the image becomes 200 by 100, drawn at x (400 - 200) / 2 = 100, y 0.
        if (sourceRatio >= targetRatio) {
          // scale to available width
          requiredWidth = width;
          requiredHeight = requiredWidth / sourceRatio;
        } else {
          // scale to available height
          requiredHeight = height;
          requiredWidth = requiredHeight * sourceRatio;
        }

        BufferedImage canvasImage = new BufferedImage(width, height, withAlpha ? BufferedImage.TYPE_INT_ARGB
                                                                              : BufferedImage.TYPE_3BYTE_BGR);
        BufferedImage resizedImage = new BufferedImage((int)requiredWidth, (int)requiredHeight, withAlpha ? BufferedImage.TYPE_INT_ARGB
                                                                                                          : BufferedImage.TYPE_3BYTE_BGR);
        MultiStepRescaleOp resampleOp = new MultiStepRescaleOp((int)requiredWidth, (int)requiredHeight);

        resizedImage = resampleOp.filter(currentSignatureImage, null);

        Graphics g = canvasImage.getGraphics();

        // Without alpha the canvas is filled white so the margins around the fitted image are not
        // left black.
        if (!withAlpha) {
          g.setColor(Color.WHITE);
          g.fillRect(0, 0, canvasImage.getWidth(), canvasImage.getHeight());
        }

        g.drawImage(resizedImage, (int)(((double)width - requiredWidth) / 2.0f), (int)(((double)height - requiredHeight) / 2.0f),
                    resizedImage.getWidth(), resizedImage.getHeight(), null);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Base64OutputStream os = new Base64OutputStream(bos, true);
        ImageIO.write(withAlpha ? createAlpha(canvasImage, 0) : canvasImage, "png", os);
        os.flush();
        os.close();
        return new String(bos.toByteArray());

      } catch (IOException e) {
        log.log(Level.SEVERE, e.getMessage(), e);
        window.call("onStaticAppletError", e.getMessage());
        return "";
      }
    }
    return "";
  }

  /**
   * Reports 1 when a pad was found and 0 otherwise, since deviceSearch keeps only the first
   * device.
   */
  @Override
  public int getDeviceCount() {
    if (hidDevice == null) {
      return 0;
    }
    return 1;
  }

  @Override
  public int executeDeviceSearch() {
    // Holding soPadResetToken makes destroy wait until this search, including its one-second
    // pause, is done.
    synchronized (soPadResetToken) {
      log.info("device search...");
      try {
        hidDevice = deviceSearch();
      } catch (IOException e) {
        log.log(Level.SEVERE, e.getMessage(), e);
        window.call("onStaticAppletError", e.getMessage());
      }
      return getDeviceCount();
    }
  }

  @Override
  public String getDevice() {
    return LibraryBridge.INSTANCE.getDeviceName();
  }

  @Override
  public boolean getDeviceOpened() {
    return padOpened;
  }

  @Override
  public String getDeviceSerial() {
    if (hidDevice != null) {
      return hidDevice.getIdentifier();
    } else {
      return "n/a";
    }
  }

  /**
   * Asks the pad for its bio data and blocks until the reply is handled, then returns the packed
   * records as base64, or an empty string when there is no pad, no data or an error.
   */
  @Override
  public synchronized String getBioData() {
    
    final CountDownLatch latch = new CountDownLatch(1);
    // Cleared first so a stream left from an earlier call cannot be returned.
    bioDataOutputStream = null;
    if (hidDevice != null) {
      hidDevice.send(new GetBioDataMessage(new ReplyReceiver() {

        public void receive(ReplyableMessage replyableMessage, BaseMessage baseMessage) {
          GetBioDataMessageReply reply = (GetBioDataMessageReply)baseMessage;
          try {
            if (reply.getBioData() != null) {
              bioDataByteArrayOutputStream = new ByteArrayOutputStream();
              bioDataOutputStream = new DataOutputStream(bioDataByteArrayOutputStream);
              SOPAD_TDataFrameEx[] bioDataframes = reply.getBioData().getDataFramesEx();
              // Frames are packed in pairs, so an odd final frame is dropped; for example 5 frames
              // give 4 written frames, 2 records and 96 bytes.
              int frameCount = bioDataframes.length % 2 == 0 ? bioDataframes.length : bioDataframes.length - 1;
              for (int i = 0; i < frameCount; i += 2) {
                // Each record is 48 bytes: twelve little-endian ints, six per frame in the order
                // listed. The order is set before asIntBuffer because the view takes the byte
                // order at its creation.
                ByteBuffer byteBuffer = ByteBuffer.allocate(48);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                byteBuffer.asIntBuffer().put(new int[] {
                    bioDataframes[i].x,      // 0
                    bioDataframes[i].y,      // 4
                    bioDataframes[i].z,      // 8
                    bioDataframes[i].FrameNumber, // 12
                    bioDataframes[i].LineNumber, // 16
                    bioDataframes[i].timecode,   // 20 //24 bytes for first point
                    bioDataframes[i + 1].x,      // 24
                    bioDataframes[i + 1].y,      // 28
                    bioDataframes[i + 1].z,      // 32
                    bioDataframes[i + 1].FrameNumber, // 36
                    bioDataframes[i + 1].LineNumber, // 40
                    bioDataframes[i + 1].timecode    // 44 
                });
                byte[] bioDataByteBuffer = byteBuffer.array();
                bioDataOutputStream.write(bioDataByteBuffer);
              }
              bioDataOutputStream.flush();
            }
          } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            window.call("onStaticAppletError", e.getMessage());
          }
          // Counted down in every case, including after an error, so the waiting caller is
          // released.
          latch.countDown();
        }
        
      }));
    } else {
      // no device, no reply will arrive
      latch.countDown();
    }
    try {
      // Blocks the calling thread until the reply receiver or the no-device branch counts down.
      latch.await();
    } catch (InterruptedException e) {
      log.info("latch await interrupted");
    }
    // The stream is set only when this call's reply carries bio data.
    if (bioDataOutputStream != null) {
      try {
        log.info("returning biodata, length:" + this.bioDataByteArrayOutputStream.toByteArray().length);
        return base64Encode(this.bioDataByteArrayOutputStream.toByteArray());
      } catch (Exception e) {
        log.log(Level.SEVERE, e.getMessage(), e);
        window.call("onStaticAppletError", e.getMessage());
      }
    }
    return "";
  }

  /**
   * Hands the preliminary document hash to the pad library, then returns the encrypted AES key it
   * yields as base64; any exception sends an error to the page and gives an empty string.
   */
  @Override
  public String getEncryptedAesKey(byte[] preliminaryDocHash) {

    try {

      Sopadd2cLibrary.INSTANCE.SOPAD_SetPreliminaryDocumentHash(preliminaryDocHash, preliminaryDocHash.length);

      IntByReference outLen = new IntByReference();
      Pointer p = Sopadd2cLibrary.INSTANCE.SOPAD_GetEncryptedAesKey(outLen);

      // outLen is filled by the call and sets how many bytes are copied from native memory.
      return base64Encode(p.getByteArray(0, outLen.getValue()));
    } catch (Exception e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      window.call("onStaticAppletError", e.getMessage());
    }
    return "";
  }

  /**
   * Starts a thread that gives the final document hash to the pad and sends the signed hash to the
   * page; the call itself returns at once.
   */
  @Override
  public void setFinalDocHash(final byte[] finalDocumentHash) {
    // Cleared before the thread starts so a stop from an earlier run does not end this one at
    // once.
    stopSignedFinalDocHashThread = false;
    signedFinalDocHashThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // without hash dialog the signed hash is read right away
          if (!withHashDialog) {

            // The hash is copied into native memory, since the library takes a pointer and a
            // length.
            Memory memory = new Memory(finalDocumentHash.length);
            memory.write(0, finalDocumentHash, 0, finalDocumentHash.length);

            if (!Sopadd2cLibrary.INSTANCE.SOPAD_SetFinalDocumentHash(memory, finalDocumentHash.length)) {
              log.severe("SOPAD_SetFinalDocumentHash failed");
            }
            IntByReference status = new IntByReference();
            IntByReference outLen = new IntByReference();
            Pointer p = Sopadd2cLibrary.INSTANCE.SOPAD_GetSignedDocHash(status, outLen);
            log.info("setting signed final doc hash, length:" + outLen.getValue());
            // Stored for getSignedFinalDocHash and also passed to the page directly; capture is
            // stopped afterwards.
            signedFinalDocHash = p.getByteArray(0, outLen.getValue());
            window.call("onStaticAppletSignedFinalDocHash", new Object[] {
              signedFinalDocHash
            });
            LibraryBridge.INSTANCE.stopCapture(true);
          } else {
            Memory memory = new Memory(finalDocumentHash.length);
            memory.write(0, finalDocumentHash, 0, finalDocumentHash.length);

            Sopadd2cLibrary.INSTANCE.SOPAD_SetFinalDocumentHash(memory, finalDocumentHash.length);
            IntByReference status = new IntByReference();
            IntByReference outLen = new IntByReference();
            Pointer p = null;
            // Polls every 500 ms while the low two status bits are both 0 or the bit of value 16
            // is clear, until a stop request; p and outLen keep the values of the last poll.
            while (((status.getValue() & 3) == 0 || (status.getValue() & 16) == 0) && !stopSignedFinalDocHashThread) {
              p = Sopadd2cLibrary.INSTANCE.SOPAD_GetSignedDocHash(status, outLen);
              try {
                Thread.sleep(500L);
              } catch (InterruptedException e) {
                log.log(Level.INFO, e.getMessage(), e);
              }
              log.info("waiting for final doc hash and user input");
            }

            // The low two bits choose the outcome: 2 reports repeat and 3 reports cancel to the
            // page, anything else is handled as a finished hash.
            switch (status.getValue() & 3) {

            case 2:
              log.info("repeat pressed");
              window.call("onStaticAppletSignatureRepeat", null);
              break;
            case 3:
              log.info("cancel pressed");
              window.call("onStaticAppletSignatureCancel", null);
              break;
            default:
              // After a stop request, p can still be null and outLen 0. In that case neither the
              // error nor the hash is sent to the page.
              if (!stopSignedFinalDocHashThread && (p == null || outLen.getValue() == 0)) {
                log.severe("GetSignedDocHash Error!");
                window.call("onStaticAppletError", "GetSignedDocHash Error!");
                return;
              }
              if (!stopSignedFinalDocHashThread) {
                log.info("setting signed final doc hash, length:" + outLen.getValue());
                signedFinalDocHash = p.getByteArray(0, outLen.getValue());
                window.call("onStaticAppletSignedFinalDocHash", new Object[] {
                  signedFinalDocHash
                });
                LibraryBridge.INSTANCE.stopCapture(true);
              }
            }
          }
        } catch (Exception e) {
          // Any failure, including one from a native call, goes to the page as an error message.
          log.log(Level.SEVERE, e.getMessage(), e);
          window.call("onStaticAppletError", e.getMessage());
        } finally {
          log.info("final doc hash thread finished");
        }
      }
    });
    // stop and stopSigning later join this thread through signedFinalDocHashThread.
    signedFinalDocHashThread.start();

  }

  /**
   * Returns the last signed hash as base64; after startSigning it is empty text until the hash
   * thread stores a new value.
   */
  @Override
  public String getSignedFinalDocHash() {
    log.info("getSignedFinalDocHash called, length:" + signedFinalDocHash.length);
    return base64Encode(signedFinalDocHash);
  }

  /**
   * Reads the device certificate from the pad library as base64; errors go to the page and give an
   * empty string.
   */
  @Override
  public String getDeviceCertificate() {
    try {
      IntByReference outLen = new IntByReference();

      Pointer p = Sopadd2cLibrary.INSTANCE.SOPAD_GetDeviceCertificate(outLen);

      byte[] deviceCertificate = p.getByteArray(0, outLen.getValue());
      return base64Encode(deviceCertificate);
    } catch (Exception e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      window.call("onStaticAppletError", e.getMessage());
    }
    return "";
  }

  /**
   * Same pattern as getDeviceCertificate, for the notary info.
   */
  @Override
  public String getNotaryInfo() {
    try {
      IntByReference outLen = new IntByReference();

      Pointer p = Sopadd2cLibrary.INSTANCE.SOPAD_GetDeviceNotaryInfo(outLen);

      byte[] notaryInfo = p.getByteArray(0, outLen.getValue());
      return base64Encode(notaryInfo);
    } catch (Exception e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      window.call("onStaticAppletError", e.getMessage());
    }
    return "";
  }

  /**
   * Only colour pads get document viewing: a configuration with initial zoom 1 is sent, then a
   * renderer that works through the page window. docView then makes getSignatureImage stretch
   * rather than fit the image; other pads set docView false.
   */
  @Override
  public void startViewing(int pages, int resolution) {
    log.info("start viewing called: " + hidDevice.getIdentifier());
    if (hidDevice.getCapabilities().isColorSupported()) {
      try {
        log.info("colour pad, starting document viewing");
        DocumentRenderer documentRenderer = new WebsoDocumentRenderer(window, pages, resolution);
        SoDeviceConfiguration config = new SoDeviceConfiguration();
        config.setDocViewInitialZoom(1);
        hidDevice.send(new ConfigurationMessage(config));
        hidDevice.send(new ApplyDocumentRenderer(documentRenderer));
        docView = true;
      } catch (IOException e) {
        log.log(Level.SEVERE, e.getMessage(), e);
        window.call("onStaticAppletError", e.getMessage());
      }
    } else {
      docView = false;
    }
  }

  /**
   * Arms or renews the ten-second keep-alive timeout checked by the keep-alive thread.
   */
  @Override
  public void keepAlive() {
    log.info("keep alive ");
    this.lastKeepAlive = System.currentTimeMillis();
  }

  /**
   * Returns the first device the service provider lists, or null; the pad settings call for its
   * identifier is followed by a one-second pause before returning.
   */
  private SoSigningDevice deviceSearch() throws IOException {
    log.fine("getSigningDevices called");

    // getSigningDevices
    SigningDevice[] devices = serviceProvider.getSigningDevices();
    if (devices.length > 0) {
      Sopadd2cLibrary.INSTANCE.SOPAD_setPadSettings(devices[0].getIdentifier(), "");
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        log.info(e.getMessage());
      }
      return (SoSigningDevice)devices[0];
    }
    return null;
  }

  /**
   * Encodes to base64 text; close is needed because the stream writes the final partial group and
   * its padding only then. Returns null on an IOException.
   */
  private String base64Encode(byte[] data) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Base64OutputStream os = new Base64OutputStream(baos, true);
      os.write(data);
      os.flush();
      os.close();
      return new String(baos.toByteArray(), "ASCII");
    } catch (IOException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      window.call("onStaticAppletError", e.getMessage());
    }
    return null;
  }

  /**
   * The same stream built with false decodes instead, turning base64 text back into bytes; returns
   * null on an IOException.
   */
  private byte[] base64Decode(String data) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Base64OutputStream os = new Base64OutputStream(baos, false);
      os.write(data.getBytes());
      os.flush();
      os.close();
      return baos.toByteArray();
    } catch (IOException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      window.call("onStaticAppletError", e.getMessage());
    }
    return null;
  }

  /**
   * Clears the renderer both on the pad and on the device object; does nothing when no pad is set.
   */
  private void removeDocumentRenderer() {
    if (hidDevice != null) {
      hidDevice.send(new ApplyDocumentRenderer(null));
      hidDevice.setDocumentViewer(null);
      hidDevice.setRenderer(null);
    }
  }
}
