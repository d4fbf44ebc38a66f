/*
 * Drives a signature pad through DeviceApi: it finds the device, shows document pages with paging
 * and zoom, captures a signature in a plain field or inside a rendered page, and hands back
 * images, keys, certificates and hashes. All state is static and shared by the public methods, and
 * sign and onFinished serialise on onFinishedLock. The remote side is reached only through the
 * callAndContinue hook, whose continuations also bring page images and XML back in. sign arms
 * device callbacks so that capture start, then OK or the finish timeout, lead to onFinished.
 * setFinalDocHash later completes the crypto step. The nested classes split the work:
 * ButtonControl sets up pad buttons, DocSign and DocSignCalculation place the field on a scaled
 * page, DocViewCalculation builds zoom steps, and Image draws.
 */
package com.dallavo.frigg.signapplet.server;

import com.so.net.DeviceApi;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SignSession {
    private static final Logger logger = LoggerFactory.getLogger(SignSession.class);

    /**
     * Shared monitor for sign and onFinished, so arming a new capture and finishing the current
     * one never interleave.
     */
    private static final Object onFinishedLock = new Object();

    /**
     * Number of extra zoom steps spread between the fixed levels in
     * DocViewCalculation.addIntermediateLevels.
     */
    private static final int numberOfIntermediateLevels = 2;

    /**
     * First device found by deviceSearch; stays empty until a search succeeds, and getDevice
     * reports that case as text.
     */
    private static Optional<DeviceApi.Device.Name> deviceName = Optional.empty();

    /**
     * Session id passed back unchanged with the capture-started and signature-finished calls.
     */
    private static String signSession;
    /**
     * Also decides the argument to getSignatureCertificate and to setFinalDocumentHash32Async,
     * which both receive its negation.
     */
    private static boolean withHashDialog;

    private static boolean startViewingHasBeenCalled;
    /**
     * Set by sign so that a page image still in flight from viewPageWithColorPad is dropped;
     * viewPage clears it again.
     */
    private static boolean startViewingShallBeCancelled;

    /**
     * Gate for getSignatureImageStateful on the old WebSo path: raised when capture starts,
     * lowered by resetState and setFinalDocHash.
     */
    private static boolean sendTheSignatureImageToOldWebSo;

    private static boolean isOldWebSo = true;

    /**
     * Zero-based page index; getPage and setPage clamp it into 0..numberOfPages-1, while sign
     * assigns it raw.
     */
    private static int page;
    private static int numberOfPages;

    /**
     * Zoom levels sorted by ascending factor, rebuilt for each page shown on a colour pad; zoomIn
     * and zoomOut walk this list.
     */
    private static List<DocViewCalculation.LevelAndFactor> zoomFactors = new LinkedList<>();
    private static DocViewCalculation.LevelAndFactor zoom = DocViewCalculation.LevelAndFactor.of(
            DocViewCalculation.ZoomLevel.Intermediate, 1); // actual zoom value will be set later
    /**
     * Called once per finished capture when not on the old WebSo path; replaced by
     * getSignatureImageStream.
     */
    private static DeviceApi.SignImageChanged.Callback signatureImageResponder = SignSession::noOp;
    private static DeviceApi.Button.Callback buttonEventResponder = SignSession::buttonNoOp;
    private static Optional<String> afterSignMode = Optional.empty();
    /**
     * Index most recently chosen with useCryptoId, restored by getNotaryPublicKeys after it has
     * cycled through all ids.
     */
    private static int lastCryptoId;
    /**
     * True after a successful deviceSearch, so smartDeviceSearch skips re-enumeration;
     * onDisconnect and start clear it.
     */
    private static boolean skipDeviceSearch = false;
    /**
     * True whenever no capture is pending; onFinished does nothing while it is true, and only the
     * SignStarted callback sets it false.
     */
    private static boolean onFinishedOrStopCalled = true;
    /**
     * Button configs last supplied by adoptButtonConfig; when a matching entry exists it overrides
     * the defaults in ButtonControl.
     */
    private static Optional<JSONArray> lastButtonConfigs = Optional.empty();

    /**
     * Maps the afterSignMode string to the pad action run after the final hash. "documentViewing"
     * goes back to page viewing on colour pads and to logo mode otherwise. "customerLogo" always
     * shows the logo. Any other string does nothing, and an empty option yields no action.
     */
    private static Optional<Supplier<Void>> afterSignModeAction() {
        return afterSignMode.map((String x) -> {
            switch (x) {
                case "documentViewing":
                    return isColorPad()
                            ? () -> viewPage(false)
                            : () -> {
                        DeviceApi.setCustomerLogoMode();
                        return null;
                    };
                case "customerLogo":
                    return () -> {
                        DeviceApi.setCustomerLogoMode();
                        return null;
                    };
                case "noModeChange":
                default:
                    return () -> null;
            }
        });
    }

    /**
     * Hook that getSignatureImage fires after each read, so onFinished can wait until the remote
     * side has pulled the image.
     */
    private interface GetSignatureImageCalled {
        void call();
    }
    private static GetSignatureImageCalled getSignatureImageCalled = () -> {};

    /**
     * Returns the session flags to their idle values: no capture pending, no pages, and no stored
     * button configs. Zoom, crypto id and device selection are kept.
     */
    private static void resetState() {
        startViewingHasBeenCalled = false;
        sendTheSignatureImageToOldWebSo = false;
        isOldWebSo = true;
        numberOfPages = 0;
        page = 0;
        onFinishedOrStopCalled = true;
        lastButtonConfigs = Optional.empty();
    }

    /**
     * Points every device event back to a no-op, so stray finish, start or button events after a
     * stop cannot reach session logic.
     */
    private static void resetCallbacks() {
        DeviceApi.SignImageChanged.set(SignSession::noOp);
        DeviceApi.SignFinished.set(SignSession::noOp);
        DeviceApi.SignStarted.set(SignSession::noOp);
        DeviceApi.Button.setCallback(SignSession::buttonNoOp);
    }

    /**
     * Clamp example: with numberOfPages 3 and page 5 this gives 2. With no pages, min(-1, page) is
     * at most -1 and the max makes it 0.
     */
    private static int getPage() {
        return Math.max(0, Math.min(numberOfPages - 1, page));
    }

    private static void setPage(int page) {
        SignSession.page = Math.max(0, Math.min(numberOfPages - 1, page));
    }

    private static boolean hasNextPage() {
        return getPage() < numberOfPages - 1;
    }

    private static boolean hasPrevPage() {
        return 0 < getPage();
    }

    /**
     * zoomFactors is sorted ascending, so any larger factor means a step up exists; an empty list
     * gives false.
     */
    private static boolean canZoomIn() {
        return zoomFactors.stream().anyMatch((DocViewCalculation.LevelAndFactor lev) -> zoom.factor < lev.factor);
    }

    private static boolean canZoomOut() {
        return zoomFactors.stream().anyMatch((DocViewCalculation.LevelAndFactor lev) -> lev.factor < zoom.factor);
    }

    /**
     * Takes the first factor above the current one, which in the ascending list is the nearest
     * step up. With factors 0.6, 0.97, 1.33 and a zoom of 0.97, the new zoom is 1.33.
     */
    private static void zoomIn() {
        zoomFactors.stream()
                .filter((DocViewCalculation.LevelAndFactor lev) -> zoom.factor < lev.factor)
                .findFirst()
                .ifPresent((DocViewCalculation.LevelAndFactor x) -> zoom = x);
    }

    /**
     * The reduce keeps the last factor below the current one, which is the nearest step down. With
     * 0.6, 0.97, 1.33 and a zoom of 1.33 it picks 0.97. If nothing is below, zoom is unchanged.
     */
    private static void zoomOut() {
        zoomFactors.stream()
                .filter((DocViewCalculation.LevelAndFactor lev) -> lev.factor < zoom.factor)
                .reduce((DocViewCalculation.LevelAndFactor a, DocViewCalculation.LevelAndFactor b) -> b)
                .ifPresent((DocViewCalculation.LevelAndFactor x) -> zoom = x);
    }

    /**
     * Outbound message hook taking a message name, its arguments and a continuation for the reply;
     * the default drops everything, so nothing is sent until it is assigned.
     */
    static CallAndContinue callAndContinue = (a, b, c) -> {};

    private SignSession() {}

    /**
     * Fire-and-forget variant whose reply is ignored.
     */
    private static Void call(String message, Object[] arguments) {
        return callAndContinue(message, arguments, (JSONObject response) -> {});
    }

    private static Void callAndContinue(String message, Object[] arguments, Continuation continuation) {
        callAndContinue.f(message, arguments, continuation);
        return null;
    }

    /**
     * Ends a running capture at most once. It detaches device callbacks and stops capture first,
     * so no second OK or timeout can re-enter. It then delivers the signature image: on the old
     * WebSo path by waiting for the remote side to call getSignatureImage, otherwise by pushing it
     * through signatureImageResponder. The flag is checked again before the finished message
     * because stopSigning can reset it without taking the lock.
     */
    static void onFinished() {
        synchronized (onFinishedLock) {
            if (onFinishedOrStopCalled) return;
            resetCallbacksAndStopSignatureCapture();
            Effect.sleep(123);
            if (isOldWebSo) waitForGetSignatureImage();
            else signatureImageResponder.call();
            if (!onFinishedOrStopCalled) callSignatureFinished();
            else logger.info("A signature finished message was suppressed.");
            onFinishedOrStopCalled = true;
        }
    }

    /**
     * The wait object handed out by Effect.waitForCallback is captured in getSignatureImageCalled,
     * so the next getSignatureImage call notifies it; the 3000 is passed through as the wait
     * limit.
     */
    private static void waitForGetSignatureImage() {
        Effect.waitForCallback((obj) -> getSignatureImageCalled = () -> Effect.notifyWaitObject(obj), 3000);
    }

    private static Void buttonNoOp(DeviceApi.Button.Event e) { return null; }

    private static Void noOp() { return null; }

    /**
     * Arms one signature capture. Zero or less for signingTimeout disables the finish timer,
     * leaving OK as the only way to finish. An absent cryptoId selects index 0. textLines uses
     * "<br>" as its line separator when drawn in the document.
     */
    static void sign(
            String  signSession,
            int     signingTimeout,
            boolean withHashDialog,
            double  x, double y,
            double  width, double height,
            int     resolution,
            int     page,
            Optional<Integer> cryptoId,
            Optional<Integer> signatureImageIntervalMillis,
            boolean useDocSign,
            Optional<String>  afterSignMode,
            Optional<String> textLines,
            boolean isOldWebSo) {
        synchronized (onFinishedLock) {
            SignSession.page            = page;
            SignSession.signSession     = signSession;
            SignSession.withHashDialog  = withHashDialog;
            SignSession.afterSignMode   = afterSignMode;
            SignSession.isOldWebSo      = isOldWebSo;
            // Any page image still arriving for document viewing must not replace the signing
            // screen, so its continuation is told to bail out.
            SignSession.startViewingShallBeCancelled = true;
            cryptoId.ifPresentOrElse(SignSession::useCryptoId, SignSession::useFirstCryptoId);
            signatureImageIntervalMillis.ifPresent(DeviceApi.SignImageChanged::setThrottle);
            // A positive timeout turns on the device finish timer; the finish callback itself is
            // only installed once signing has started.
            boolean useSignFinished = 0 < signingTimeout;
            if (useSignFinished) {
                DeviceApi.SignFinished.setTimeout(signingTimeout);
                DeviceApi.SignFinished.enable();
            } else {
                DeviceApi.SignFinished.disable();
            }
            resetCallbacks();
            // One-shot start handler: it first replaces itself, then lets OK and the timer finish
            // the capture, opens the image gate and announces the start with the session id.
            DeviceApi.SignStarted.set(() -> {
                DeviceApi.SignStarted.set(SignSession::noOp);
                if (useSignFinished) DeviceApi.SignFinished.set(() -> onFinished());
                DeviceApi.Button.setCallback((DeviceApi.Button.Event e) ->
                        handleSignModeButton((Void _null) -> onFinished(), e));
                SignSession.sendTheSignatureImageToOldWebSo = true;
                SignSession.onFinishedOrStopCalled = false;
                callCaptureStarted();
            });
            // Before any stroke, OK counts as a request to repeat, because there is nothing to
            // finish yet.
            DeviceApi.Button.setCallback((DeviceApi.Button.Event e) -> handleSignModeButton((Void _null) -> callRepeat(), e));
            Rectangle2D.Double fieldPosition = new Rectangle2D.Double(x, y, width, height);
            Optional<DeviceApi.Device.Display.Size> displaySizeSansBar = DeviceApi.Device.Display.getSizeSansBar();
            Optional<DeviceApi.Device.Display.SizeF> pixelSize = DeviceApi.Device.Display.getPixelSize();
            DeviceApi.BlackAndWhitePad.clearLcd();
            // Signing inside the document needs a colour pad and both display measurements. It is
            // used when asked for, or on the old WebSo path once pages have been viewed. Every
            // other case falls back to the plain signature field.
            if (isColorPad()
                    && (useDocSign || (isOldWebSo && startViewingHasBeenCalled))
                    && pixelSize.isPresent()
                    && displaySizeSansBar.isPresent()) {
                Rectangle sizeRectangleLeftBottom =
                        DocSign.guessGoodSignatureDocSignSizeRectangleFromLeftBottom(
                                displaySizeSansBar.get(),
                                fieldPosition
                        );
                DocSign.go(
                        SignSession::getImage,
                        displaySizeSansBar.get(),
                        pixelSize.get(),
                        sizeRectangleLeftBottom,
                        fieldPosition,
                        resolution,
                        page,
                        numberOfPages,
                        textLines
                );
            } else {
                if (! isColorPad()) DeviceApi.setCustomerLogoMode();
                // The second argument is 0 on colour pads and 12 otherwise.
                textLines.ifPresent((String text) -> DeviceApi.BlackAndWhitePad.setSignText(text, isColorPad() ? 0 : 12));
                StandardSign.go();
            }
        }
    }

    /**
     * A pad counts as colour when its generation is 6, 12 or 13 under a matching vendor id, or
     * when the device reports a positive colour feature.
     */
    private static boolean isColorPad() {
        return
                isGen(6)
                        || isGen(12)
                        || isGen(13)
                        || DeviceApi.Device.Features.colorDevice()
                        .map((Integer c) -> 0 < c).orElse(false)
                ;
    }

    /**
     * The generation is the product id's high byte: product id 0x0C05 shifts right by 8 to 12.
     * Missing ids default to 0, and vendor 0 fails the vendor check, so an unknown device is never
     * any generation.
     */
    private static boolean isGen(int gen) {
        int vendorId = DeviceApi.Device.Info.getVendorId().orElse(0);
        int productId = DeviceApi.Device.Info.getProductId().orElse(0);
        int genAccordingToProductId = productId >> 8;
        return isStepOverVendorId(vendorId) && gen == genAccordingToProductId;
    }

    /**
     * Accepts exactly three vendor ids; the result feeds isGen and nothing else.
     */
    private static boolean isStepOverVendorId(int vendorId) {
        return 0x22c9 == vendorId
                || 0x1690 == vendorId
                || 0x2689 == vendorId
                ;
    }

    /**
     * Plain capture path: default signature rectangle, signature-mode buttons, then standard
     * signature mode, in that order, so the buttons are set before capture begins.
     */
    private static class StandardSign {
        static void go() {
            DeviceApi.setSignatureRectangle();
            ButtonControl.updateSignButtons();
            DeviceApi.startSignatureMode(DeviceApi.SignatureMode.Standard);
        }
    }

    /**
     * Capture path that signs inside a rendered page: it computes placement, sets the device
     * rectangle, then fetches, decorates and crops the page before starting.
     */
    private static class DocSign {
        /**
         * Builds the target box for the field as offsets from the display's left and bottom edges
         * plus a size. Example: display 100 wide and 60 high, field 200 by 50. The aspect ratios
         * are 0.6 and 0.25, averaging 0.425. The width is min(90, 100) = 90, and the height is
         * max(45, (int) 38.25) = 45, so the box is (5, 5, 90, 45).
         */
        static Rectangle guessGoodSignatureDocSignSizeRectangleFromLeftBottom(
                DeviceApi.Device.Display.Size displaySizeSansBar,
                Rectangle2D.Double fieldPosition) {
            int goodDistanceFromLeft_mm = 5;
            int goodDistanceFromBottom_mm = 5;
            int goodWidth_mm = 90;
            int goodHeight_mm = 45;

            // We enforce similar proportion of signature block inside the document.
            double fieldAspectRatio = fieldPosition.height / fieldPosition.width;
            double displayAspectRatio = (double) displaySizeSansBar.height / (double) displaySizeSansBar.width;
            double averageAspectRatio = 0.5 * (fieldAspectRatio + displayAspectRatio);

            // Take the widest possible.
            int width_mm = Math.min(goodWidth_mm, displaySizeSansBar.width);
            // Calculate the corresponding height, but keep the range on the higher side.
            int height_mm = Math.max(goodHeight_mm, (int) (width_mm * averageAspectRatio));

            Rectangle sizeRectangleLeftBottom =
                    new Rectangle(
                            goodDistanceFromLeft_mm,
                            goodDistanceFromBottom_mm,
                            width_mm, height_mm);
            return sizeRectangleLeftBottom;
        }

        /**
         * getImage delivers the page asynchronously, so only the rectangle is set synchronously;
         * drawing, buttons and the start of capture all happen in its continuation. Nothing starts
         * if the page never arrives.
         */
        static void go(
                BiConsumer<Integer, Consumer<BufferedImage>> getImage,
                DeviceApi.Device.Display.Size displaySizeSansBar,
                DeviceApi.Device.Display.SizeF pixelSize,
                Rectangle sizeRectangleLeftBottom,
                Rectangle2D.Double fieldPosition,
                int resolution,
                int page,
                int numberOfPages,
                Optional<String> textLines
        ) {
            DocSignCalculation.Result docSignCalcResult =
                    DocSignCalculation.go(
                            displaySizeSansBar,
                            pixelSize,
                            sizeRectangleLeftBottom,
                            fieldPosition,
                            resolution
                    );

            // The crop window's top is scrollY minus the field height, so scrollY marks the
            // field's bottom edge on the display.
            double cropRectangleLeft = docSignCalcResult.scrollX;
            double cropRectangleTop = docSignCalcResult.scrollY - docSignCalcResult.rectangle.height;
            double cropRectangleWidth = docSignCalcResult.rectangle.width;
            double cropRectangleHeight = docSignCalcResult.rectangle.height;

            int scrollX = docSignCalcResult.scrollX;
            int scrollY = docSignCalcResult.scrollY;

            double zoomFactor = docSignCalcResult.zoomFactor;

            DeviceApi.SignatureRectangle signatureRectangle =
                    DeviceApi.SignatureRectangle.of(
                                    (int) cropRectangleTop,
                                    (int) cropRectangleLeft,
                                    (int) cropRectangleWidth,
                                    (int) cropRectangleHeight)
                            .withScrolling(DeviceApi.SignatureRectangle.Scrolling.of(
                                            scrollX, scrollY)
                                    .withOption(DeviceApi.SignatureRectangle.Scrolling.Option.Scroll)
                                    .withCorrection(DeviceApi.SignatureRectangle.Scrolling.Correction.None));

            if (!DeviceApi.setSignatureRectangle(signatureRectangle))
                logger.warn("Failed to set the signature rectangle.");

            // Work done per page image: scale by the computed zoom, overlay the text and a red
            // frame around the field, then cut out a display-sized window.
            getImage.accept(page, (BufferedImage renderedPage) -> {
                BufferedImage resizedPage = Image.scale(renderedPage, zoomFactor);

                textLines.ifPresent((String t) ->
                        Image.drawText(resizedPage, docSignCalcResult.rectangle, List.of(t.split("<br>"))));
                Image.drawRectangle(resizedPage, docSignCalcResult.rectangle);

                // Cropping from (rectangle.x - scrollX, rectangle.y - cropTop) puts the field
                // exactly at (scrollX, cropTop) in the cut image, which is where the signature
                // rectangle was placed on the device.
                int cropDrawX = (int) cropRectangleLeft - docSignCalcResult.rectangle.x;
                int cropDrawY = (int) cropRectangleTop - docSignCalcResult.rectangle.y;
                BufferedImage croppedImage = Image.crop(
                        resizedPage, // Don't use the original image.
                        new Rectangle(
                                -cropDrawX, -cropDrawY,
                                displaySizeSansBar.width, displaySizeSansBar.height));

                ButtonControl.updateDocSignButtons();
                // DeviceApi takes one-based page numbers, hence plusOne.
                DeviceApi.setSignBackground(croppedImage, plusOne(page), numberOfPages);
                DeviceApi.startSignatureMode(DeviceApi.SignatureMode.SignInDocument);
            });
        }
    }

    /**
     * Stateless drawing helpers working on BufferedImage; drawText and drawRectangle paint into
     * the image passed in, while scale and crop return new images.
     */
    private static class Image {
        private final static Color textBackground = new Color(0xCCCCCC);

        /**
         * Fits the lines to the rectangle minus a 10 pixel left margin, starting from a size of
         * 18, which TextFitter may reduce. The grey band is as tall as the fitted text block. Each
         * baseline sits (k + 1) font heights below the rectangle's top, so the first line stays
         * inside the band.
         */
        static void drawText(BufferedImage image,
                             Rectangle rectangle,
                             List<String> textLines) {
            float desiredSize = 18;
            int leftMargin = 10;

            Rectangle textRectangle = new Rectangle(
                    rectangle.x + leftMargin,
                    rectangle.y,
                    rectangle.width - leftMargin,
                    rectangle.height);

            TextFitter textFitter = new TextFitter();

            float fittingSize = textFitter.findFittingFontSize(textRectangle, textLines, desiredSize);
            Font font = TextFitter.derived(fittingSize);

            Rectangle2D bounds = textFitter.lineBounds(textLines, fittingSize);

            Graphics2D g = image.createGraphics();
            g.setColor(textBackground);
            g.fillRect(rectangle.x, rectangle.y, rectangle.width, (int) Math.ceil(bounds.getHeight()));

            g.setFont(font);
            g.setColor(Color.black);
            FontMetrics fontMetrics = g.getFontMetrics();
            for (int k = 0; k < textLines.size(); ++k) {
                double column =  textRectangle.getX();
                double row = textRectangle.getY() + (1 + k) * fontMetrics.getHeight();
                g.drawString(textLines.get(k), (int) column, (int) row);
            }
        }

        /**
         * Both sides are truncated after scaling, so 0.5 on a 101 pixel width gives 50. The factor
         * must leave each side at least one pixel, because BufferedImage rejects zero sizes.
         */
        static BufferedImage scale(BufferedImage image, double scale) {
            int newWidth =  (int) (scale * image.getWidth());
            int newHeight = (int) (scale * image.getHeight());

            BufferedImage resized = new BufferedImage(newWidth, newHeight, image.getType());
            Graphics2D g = resized.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, newWidth, newHeight, 0, 0, image.getWidth(), image.getHeight(), null);
            g.dispose();
            return resized;
        }

        /**
         * The 3 pixel stroke is centred on the outline, so it reaches about a pixel and a half
         * outside the rectangle.
         */
        static void drawRectangle(BufferedImage image, Rectangle rectangle) {
            Graphics2D g = (Graphics2D) image.getGraphics();
            g.setColor(Color.RED);
            Stroke s = new BasicStroke(3);
            g.setStroke(s);
            g.drawRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
        }

        /**
         * The rectangle's x and y may be negative or reach past the image; the result is always
         * rectangle.width by rectangle.height, and the grey fill is the background for whatever
         * the page does not cover.
         */
        static BufferedImage crop(BufferedImage image, Rectangle rectangle) {
            BufferedImage cropped = new BufferedImage(rectangle.width, rectangle.height, image.getType());
            Graphics2D g = cropped.createGraphics();
            g.setColor(Color.gray);
            g.fillRect(0, 0, rectangle.width, rectangle.height);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            int dx2 = rectangle.width;
            int dy2 = rectangle.height;
            int sx1 = rectangle.x;
            int sy1 = rectangle.y;
            int sx2 = rectangle.x + rectangle.width;
            int sy2 = rectangle.y + rectangle.height;
            g.drawImage(image, 0, 0, dx2, dy2,
                        sx1, sy1, sx2, sy2, null);
            g.dispose();
            return cropped;
        }
    }

    /**
     * Turns the field's position on a page rendered at a given dpi into a zoom factor, a field
     * rectangle in the zoomed page and a scroll position on the display. The defaultDpi of 72 is
     * the base that renderDpi is divided by.
     */
    private static class DocSignCalculation {
        private final static int defaultDpi = 72;

        /**
         * Note the constructor and the factory take scrollY before scrollX.
         */
        static class Result {
            final Rectangle rectangle;
            final int scrollY;
            final int scrollX;
            final double zoomFactor; // for Image.scale()

            private Result(Rectangle rectangle, int scrollY, int scrollX, double zoomFactor) {
                this.rectangle = rectangle;
                this.scrollX = scrollX;
                this.scrollY = scrollY;
                this.zoomFactor = zoomFactor;
            }

            static Result of(Rectangle rectangle, int scrollY, int scrollX, double zoomFactor) {
                return new Result(rectangle, scrollY, scrollX, zoomFactor);
            }
        }

        static Optional<Result> go(
                Rectangle sizeRectangleLeftBottom,
                Rectangle2D.Double fieldPosition,
                int resolution
        ) {
            Optional<DeviceApi.Device.Display.Size> displaySizeSansBar = DeviceApi.Device.Display.getSizeSansBar();
            Optional<DeviceApi.Device.Display.SizeF> pixelSize = DeviceApi.Device.Display.getPixelSize();
            return
                    displaySizeSansBar.isPresent() && pixelSize.isPresent()
                            ? Optional.of(go(displaySizeSansBar.get(), pixelSize.get(), sizeRectangleLeftBottom, fieldPosition, resolution))
                            : Optional.empty();
        }

        /**
         * Worked example: dpi 144 gives renderFactor 2. With a 90 by 45 box, pixel size 0.1 by 0.1
         * and a 200 by 50 field, findFactor gives max(90/40, 45/10) = 4.5, so startScale is 9 and
         * the field would be 1800 by 450. On an 800 by 480 display the fit scale is min(0.444,
         * 1.067), so fittingScale is 4, the field becomes 800 by 200 and zoomFactor is 2. scrollY
         * is 480 - 50 = 430, and scrollX is 50, restricted to 0 because the field fills the width.
         */
        static Result go(
                DeviceApi.Device.Display.Size displaySizeSansBar,
                DeviceApi.Device.Display.SizeF pixelSize,
                Rectangle sizeRectangleLeftBottom,
                Rectangle2D.Double fieldPosition,
                int renderDpi
        ) {
            double renderFactor = renderDpi / (double) defaultDpi;
            double desiredFactor =
                    findFactor(
                            sizeRectangleLeftBottom.width, sizeRectangleLeftBottom.height,
                            pixelSize.width * renderFactor * fieldPosition.width,
                            pixelSize.height * renderFactor * fieldPosition.height
                    );
            double startScale = desiredFactor * renderFactor;
            Rectangle2D.Double startWidthHeight = rescale(fieldPosition.width, fieldPosition.height, startScale);
            double fittingScale =
                    startScale *
                            findFitScale(displaySizeSansBar.width, displaySizeSansBar.height,
                                    (int) startWidthHeight.width, (int) startWidthHeight.height);
            Rectangle2D.Double rescaled = rescale(fieldPosition.width, fieldPosition.height, fittingScale);
            double zoomFactor = fittingScale / renderFactor;
            int scrollY = calcScrollYFromBottom(displaySizeSansBar.height, pixelSize.height, sizeRectangleLeftBottom.y);
            int scrollX = calcScrollXFromLeft(pixelSize.width, sizeRectangleLeftBottom.x);
            scrollY = restrictScrollY(displaySizeSansBar.height, (int) rescaled.height, scrollY);
            scrollX = restrictScrollX(displaySizeSansBar.width, (int) rescaled.width, scrollX);
            int row0 = calcRow0(fieldPosition.y, fittingScale);
            int column0 = calcColumn0(fieldPosition.x, fittingScale);
            return Result.of(new Rectangle(column0, row0, (int) rescaled.width, (int) rescaled.height), scrollY, scrollX, zoomFactor);
        }

        /**
         * Taking the larger ratio makes the field at least as big as the box in both directions.
         */
        private static double findFactor(double width, double height, double subWidth, double subHeight) {
            return Math.max(width / subWidth, height / subHeight);
        }

        private static Rectangle2D.Double rescale(double width, double height, double factor) {
            return new Rectangle2D.Double(0, 0, factor * width, factor * height);
        }

        private static boolean fitsInto(int setWidth, int setHeight, int subSetWidth, int subSetHeight) {
            return subSetWidth <= setWidth && subSetHeight <= setHeight;
        }

        /**
         * Returns 1 when the sub-size already fits, otherwise the largest uniform shrink that fits
         * both sides.
         */
        private static double findFitScale(int setWidth, int setHeight, int subSetWidth, int subSetHeight) {
            return fitsInto(setWidth, setHeight, subSetWidth, subSetHeight)
                    ? 1
                    : Math.min((double) setWidth / (double) subSetWidth, (double) setHeight / (double) subSetHeight);
        }

        /**
         * The box offset from the bottom is turned into display dots using the dot height and
         * subtracted from the display height, giving a row measured from the top.
         */
        private static int calcScrollYFromBottom(int displayHeight, double displayDotHeight, double distanceFromBottom) {
            return displayHeight - (int) (distanceFromBottom / displayDotHeight);
        }

        private static int calcScrollXFromLeft(double displayDotWidth, double distanceFromLeft) {
            return (int) (distanceFromLeft / displayDotWidth);
        }

        /**
         * Keeps the field's bottom edge between its own height and the display height, so its top
         * never rises above row 0.
         */
        private static int restrictScrollY(int displayHeight, int height, int scrollY) {
            return Math.max(height, Math.min(scrollY, displayHeight));
        }

        /**
         * Keeps the field's left edge between 0 and displayWidth - width; a field wider than the
         * display is pinned at 0.
         */
        private static int restrictScrollX(int displayWidth, int width, int scrollX) {
            return Math.max(0, Math.min(scrollX, displayWidth - width));
        }

        /**
         * The field's top-left corner in the zoomed page is its page position times the same
         * fittingScale used for its size.
         */
        private static int calcRow0(double fieldPositionRow0, double factor) {
            return (int) (factor * fieldPositionRow0);
        }

        private static int calcColumn0(double fieldPositionColumn0, double factor) {
            return (int) (factor * fieldPositionColumn0);
        }
    }

    /**
     * Cancels signing without any finished message: resetState marks the capture as ended, so a
     * concurrent onFinished will suppress its own message.
     */
    static void stopSigning(boolean showManufacturerLogo) {
        resetState();
        resetCallbacksAndStopSignatureCapture();
        if (showManufacturerLogo) DeviceApi.setCustomerLogoMode();
    }

    static void finishSigning() {
        onFinished();
    }

    /**
     * Only the latest subscriber receives button events; each event is sent as a JSON object
     * holding the kind name.
     */
    static Void getButtonEventStream(Consumer<JSONObject> responder) {
        Function<DeviceApi.Button.Event, JSONObject> toJson = (DeviceApi.Button.Event e) -> {
            JSONObject ret = new JSONObject();
            ret.put("kind", e.kind.name());
            return ret;
        };
        buttonEventResponder = e -> responder.accept(toJson.apply(e));
        return null;
    }

    /**
     * The stream responder is also installed as the SignImageChanged callback, so it fires on
     * image changes as well as once at the end in onFinished.
     */
    static Void getSignatureImageStream(int width, int height, boolean withAlpha, Consumer<String> responder) {
        signatureImageResponder = () -> responder.accept(getSignatureImageAsBase64OrEmpty(width, height, withAlpha));
        DeviceApi.SignImageChanged.set(signatureImageResponder);
        return null;
    }

    /**
     * On the old WebSo path this returns an empty string outside the window from capture start to
     * setFinalDocHash; elsewhere it always reads the pad.
     */
    static String getSignatureImageStateful(int width, int height, boolean withAlpha) {
        return isOldWebSo && !sendTheSignatureImageToOldWebSo
                ? ""
                : getSignatureImageAsBase64OrEmpty(width, height, withAlpha);
    }

    private static String getSignatureImageAsBase64OrEmpty(int width, int height, boolean withAlpha) {
        return getSignatureImage(width, height, withAlpha)
                .flatMap((BufferedImage x) -> F.toBase64(x)).orElse("");
    }

    /**
     * The pad image is requested at twice the given width and height. With alpha, the background
     * is fully transparent black, otherwise white. The call also fires getSignatureImageCalled,
     * which releases a waiting onFinished.
     */
    private static Optional<BufferedImage> getSignatureImage(int width, int height, boolean withAlpha) {
        Color transparent = new Color(0, 0, 0, 0);
        DeviceApi.SignatureImage.setBackgroundColor(withAlpha ? transparent : Color.WHITE);
        Optional<BufferedImage> result = DeviceApi.SignatureImage.get(2 * width, 2 * height);
        getSignatureImageCalled.call();
        return result;
    }

    static int getDeviceCount() {
        return enumerateStepOverDevices().size();
    }

    /**
     * Also stops any capture. It returns 1 without enumerating once a device has been found and
     * not lost since.
     */
    static int smartDeviceSearch() {
        resetCallbacksAndStopSignatureCapture();
        return skipDeviceSearch ? 1 : deviceSearch();
    }

    /**
     * Selects the first enumerated device and wires the disconnect handler. The returned count is
     * capped at 1, even when several devices are present.
     */
    static int deviceSearch() {
        List<DeviceApi.Device.Name> devices = enumerateStepOverDevices();
        deviceName = devices.stream().findFirst();
        deviceName.ifPresent((DeviceApi.Device.Name device) -> {
            DeviceApi.setDevice(device);
            useFirstCryptoId();
            DeviceApi.Disconnect.set(SignSession::onDisconnect);
            skipDeviceSearch = true;
        });
        return devices.isEmpty() ? 0 : 1;
    }

    private static void resetCallbacksAndStopSignatureCapture() {
        resetCallbacks();
        DeviceApi.stopSignatureCapture();
    }

    private static List<DeviceApi.Device.Name> enumerateStepOverDevices() {
        return DeviceApi.enumerateDevices(DeviceApi.Filter.StepOver);
    }

    /**
     * Builds pad button bars. Per-button values stored from adoptButtonConfig take precedence, and
     * otherwise defaults derived from the session state are used.
     */
    static class ButtonControl {
        static JSONArray getBarsAsJson() {
            List<JSONObject> jsonConfigs = new ArrayList<>();
            List<DeviceApi.Button.Bar> bars = getBars();
            // Flattens every bar into one array of entries, each carrying its bar's mode, which
            // getLast later matches on.
            for (DeviceApi.Button.Bar b : bars) b.configs.forEach((DeviceApi.Button.Config c) -> jsonConfigs.add(toJson(b.mode, c)));
            return new JSONArray(jsonConfigs);
        }

        private static JSONObject toJson(DeviceApi.Button.Bar.Mode mode, DeviceApi.Button.Config c) {
            JSONObject jc = new JSONObject();
            jc.put("mode", mode.name());
            jc.put("kind", c.kind.name());
            // Optional fields are left out when unset, so a consumer must treat missing keys as
            // "keep as is".
            c.getEnabled().ifPresent(x -> jc.put("enabled", (boolean) x));
            c.getVisible().ifPresent(x -> jc.put("visible", (boolean) x));
            c.getColor().ifPresent(x -> jc.put("color", x.getRGB()));
            return jc;
        }

        /**
         * Only modes that have a bar are included, in enum order.
         */
        static List<DeviceApi.Button.Bar> getBars() {
            return List.of(List.of(DeviceApi.Button.Bar.Mode.values())
                    .stream()
                    .flatMap((DeviceApi.Button.Bar.Mode m) -> DeviceApi.Button.Bar.get(m).stream())
                    .toArray(DeviceApi.Button.Bar[]::new));
        }

        static void updateDocSignButtons() {
            updateSignModeButtons(DeviceApi.Button.Bar.Mode.DocSign);
        }

        static void updateSignButtons() {
            updateSignModeButtons(DeviceApi.Button.Bar.Mode.Signature);
        }

        private static boolean isOkCancelRepeatRotate(DeviceApi.Button.Config c) {
            return DeviceApi.Button.Kind.Ok == c.kind
                    || DeviceApi.Button.Kind.Cancel == c.kind
                    || DeviceApi.Button.Kind.Repeat == c.kind
                    || DeviceApi.Button.Kind.Rotate == c.kind;
        }

        /**
         * Looks up the first stored config whose mode and kind names match; with nothing stored
         * the result is always empty.
         */
        private static Optional<JSONObject> getLast(DeviceApi.Button.Bar.Mode mode, DeviceApi.Button.Kind kind) {
            return SignSession.lastButtonConfigs.flatMap((JSONArray lastConfigs) ->
                    Message.filterButtonConfigs((String m, String k) ->
                            m.equals(mode.name()) && k.equals(kind.name()), lastConfigs).findFirst());
        }

        private static Optional<Boolean> getVisible(JSONObject b) {
            return Message.getJson((JSONObject j) -> j.getBoolean("visible"), b);
        }

        private static Optional<Boolean> getEnabled(JSONObject b) {
            return Message.getJson((JSONObject j) -> j.getBoolean("enabled"), b);
        }

        /**
         * new Color(int) uses only the low 24 bits, so a stored colour always comes back opaque,
         * whatever its alpha.
         */
        private static Optional<Color> getColor(JSONObject b) {
            return Message.getInt("color", b).map((Integer argb) -> new Color(argb));
        }

        /**
         * Skipped when SignResource.skipButtonControl() is set; a failed bar.set only logs.
         */
        private static void setButtonBar(DeviceApi.Button.Bar bar) {
            if (SignResource.skipButtonControl()) {
                logger.warn("Skipping a button control operation.");
                return;
            }
            if (!bar.set()) logger.warn("Failed to set sign mode buttons.");
        }

        /**
         * For each button with a stored entry, the entry's present fields are copied. Without one,
         * Ok, Cancel, Repeat and Rotate are shown and enabled, and every other kind is hidden and
         * disabled.
         */
        private static void updateSignModeButtons(DeviceApi.Button.Bar.Mode mode) {
            if (SignResource.skipButtonControl()) {
                logger.warn("Skipping a button control operation.");
                return;
            }
            Function<DeviceApi.Button.Kind, Optional<JSONObject>> getLast =
                    (DeviceApi.Button.Kind k) -> getLast(mode, k);
            DeviceApi.Button.Bar.get(mode).ifPresent((DeviceApi.Button.Bar bar) -> {
                bar.configs.stream().forEach((DeviceApi.Button.Config c) -> getLast.apply(c.kind)
                        .ifPresentOrElse((JSONObject last) -> {
                                    getVisible(last).ifPresent((Boolean b) -> c.setVisible(b));
                                    getEnabled(last).ifPresent((Boolean b) -> c.setEnabled(b));
                                    getColor(last).ifPresent((Color b) -> c.setColor(b));
                                },
                                () -> {
                                    if (isOkCancelRepeatRotate(c)) {
                                        c.setEnabled(true);
                                        c.setVisible(true);
                                    } else {
                                        c.setEnabled(false);
                                        c.setVisible(false);
                                    }
                                }));
                setButtonBar(bar);
            });
        }

        /**
         * The flags come from the current page and zoom: Prev, Next, ZoomIn and ZoomOut stay
         * visible but are enabled only when the move is possible. Rotate is always on and other
         * kinds are hidden. Stored entries override all of this.
         */
        static void updateDocViewButtons(boolean hasPrev, boolean hasNext, boolean canZoomIn, boolean canZoomOut) {
            if (SignResource.skipButtonControl()) {
                logger.warn("Skipping a button control operation.");
                return;
            }
            Function<DeviceApi.Button.Kind, Optional<JSONObject>> getLast =
                    (DeviceApi.Button.Kind k) -> getLast(DeviceApi.Button.Bar.Mode.DocView, k);
            DeviceApi.Button.Bar.get(DeviceApi.Button.Bar.Mode.DocView).ifPresent((DeviceApi.Button.Bar bar) -> {
                bar.configs.stream().forEach((DeviceApi.Button.Config c) -> getLast.apply(c.kind)
                        .ifPresentOrElse((JSONObject last) -> {
                                    getVisible(last).ifPresent((Boolean b) -> c.setVisible(b));
                                    getEnabled(last).ifPresent((Boolean b) -> c.setEnabled(b));
                                    getColor(last).ifPresent((Color b) -> c.setColor(b));
                                },
                                () -> {
                                    switch (c.kind) {
                                        case Prev:
                                            c.setEnabled(hasPrev);
                                            c.setVisible(true);
                                            break;
                                        case Next:
                                            c.setEnabled(hasNext);
                                            c.setVisible(true);
                                            break;
                                        case ZoomIn:
                                            c.setEnabled(canZoomIn);
                                            c.setVisible(true);
                                            break;
                                        case ZoomOut:
                                            c.setEnabled(canZoomOut);
                                            c.setVisible(true);
                                            break;
                                        case Rotate:
                                            c.setEnabled(true);
                                            c.setVisible(true);
                                           break;
                                        default:
                                            c.setEnabled(false);
                                            c.setVisible(false);
                                            break;
                                    }
                                }
                        ));
                setButtonBar(bar);
            });
        }

        /**
         * Stored configs apply from the next button update on; nothing is pushed to the pad here.
         */
        static void adoptButtonConfig(JSONArray data) {
            lastButtonConfigs = Optional.of(data);
        }
    }

    static List<String> getNotaryPublicKeysAsBase64() {
        return getNotaryPublicKeys().stream().flatMap((byte[] x) -> toBase64(x).stream()).collect(Collectors.toList());
    }

    /**
     * Selecting each crypto id in turn changes the device state, so the id that was active before
     * is restored at the end. Keys from ids that cannot be selected, or that F.isFilledWithZeroes
     * flags, are left out.
     */
    static List<byte[]> getNotaryPublicKeys() {
        int previousCryptoId = lastCryptoId;
        List<byte[]> notaryKeys = new ArrayList<>();
        DeviceApi.Crypto.getCryptoIds().forEach((DeviceApi.Crypto.CryptoId id) -> {
            boolean setSuccess = DeviceApi.Crypto.setCryptoId(id);
            if (setSuccess) {
                byte[] nextKey = DeviceApi.Crypto.getNotaryKey();
                if (!F.isFilledWithZeroes(nextKey)) notaryKeys.add(nextKey);
            }
        });
        useCryptoId(previousCryptoId);
        return notaryKeys;
    }

    private static void useFirstCryptoId() {
        useCryptoId(0);
    }

    /**
     * lastCryptoId is recorded even when F.get finds no id at that index, in which case the device
     * selection stays unchanged.
     */
    private static void useCryptoId(int x) {
        lastCryptoId = x;
        F.get(DeviceApi.Crypto.getCryptoIds(), x).ifPresent(DeviceApi.Crypto::setCryptoId);
    }

    static String getDevice() {
        return deviceName.map(Object::toString).orElse("No device selected.");
    }

    /**
     * An unknown open state is reported as opened; only a known value of zero or less yields
     * false.
     */
    static boolean getDeviceOpened() {
        return DeviceApi.Device.State.getOpenState().map((Integer x) -> 0 < x).orElse(true);
    }

    static String getBioData() {
        return DeviceApi.Crypto
                .getBioData(DeviceApi.Crypto.BioDataFormat.Base64EncodedNaturaSignV2Sequence)
                .orElse("Could not get the Biodata.");
    }

    /**
     * The encrypted key is only read when the device accepted the preliminary hash; a rejection
     * yields an empty result instead of a stale key.
     */
    static Optional<String> getEncryptedAesKey(byte[] preliminaryDocHash) {
        boolean setPrelimSuccess = DeviceApi.Crypto.setPreliminaryDocumentHash32(preliminaryDocHash);
        return setPrelimSuccess ? getEncryptedAesKey() : Optional.empty();
    }

    private static Optional<String> getEncryptedAesKey() {
        return toBase64(DeviceApi.Crypto.getEncryptedAesKey());
    }

    /**
     * Closes the old WebSo image window, then hands the hash to the device asynchronously. When
     * the hash dialog was shown and a button was pressed, OK reads the signed hash, Repeat asks
     * for a repeat and most other kinds cancel. In every other case the signed hash is read
     * directly.
     */
    static Void setFinalDocHash(byte[] finalDocumentHash) {
        sendTheSignatureImageToOldWebSo = false;
        DeviceApi.Crypto.setFinalDocumentHash32Async(finalDocumentHash, !withHashDialog, result -> {
            if (withHashDialog && result.buttonClicked)
                handleSignModeButton(SignSession::getFinalDocHash, result.buttonKind);
            else
                getFinalDocHash(null);
        });
        return null;
    }

    /**
     * The after-sign mode change happens before either reply, whether or not signing the hash
     * worked.
     */
    private static Void getFinalDocHash(Void _null) {
        byte[] signedFinalDocHash = DeviceApi.Crypto.getSignedDocumentHash();
        doAfterSignModeAction();
        if (F.isFilledWithZeroes(signedFinalDocHash)) callError("Setting the final document hash failed. Maybe due to a timeout.");
        else callSignedFinalDocHash(signedFinalDocHash);
        return null;
    }

    /**
     * The old WebSo path always shows the logo first; a configured mode may then switch to page
     * viewing. The map is used only to run the action.
     */
    private static void doAfterSignModeAction() {
        if (isOldWebSo) DeviceApi.setCustomerLogoMode();
        afterSignModeAction().map((Supplier<Void> a) -> a.get());
    }

    private static Void callSignedFinalDocHash(byte[] signedFinalDocHash) {
        return call("onStaticAppletSignedFinalDocHash", new Object[]{signedFinalDocHash});
    }

    static Optional<String> getSignedFinalDocHash() {
        return toBase64(DeviceApi.Crypto.getSignedDocumentHash());
    }

    static String getDeviceCertificate() {
        return DeviceApi.Crypto.getSignatureCertificate(!withHashDialog)
                .flatMap(SignSession::toBase64)
                .orElse("Could not get the certificate.");
    }

    private static Optional<String> toBase64(X509Certificate cert) {
        try {
            byte[] derCert = cert.getEncoded();
            String base64DerCert = Base64.encodeBase64String(derCert);
            return Optional.of(base64DerCert);
        }
        catch (CertificateEncodingException ex) {
            return Optional.empty();
        }
    }

    /**
     * A null or zero-length array counts as "no value" rather than encoding to an empty string.
     */
    private static Optional<String> toBase64(byte[] bioKey) {
        return Optional.ofNullable(
                null != bioKey && 0 < bioKey.length ? Base64.encodeBase64String(bioKey) : null);
    }

    /**
     * getBytes() uses the platform default charset.
     */
    private static String toBase64(String text) {
        return Base64.encodeBase64String(text.getBytes());
    }

    static String getNotaryInfo() {
        return DeviceApi.Crypto.getNotaryInfo()
                .map(SignSession::toBase64)
                .orElse("Could not get the notary info.");
    }

    static boolean padHasBeenSelected() {
        return DeviceApi.Device.Info.getSerialNumber().isPresent();
    }

    static String getDeviceSerial() {
        return DeviceApi.Device.Info.getSerialNumber().orElse("Could not get the serial number.");
    }

    /**
     * Stores the page count first, because viewPage's clamping and the button flags depend on it.
     */
    static void startViewing(int pages) {
        numberOfPages = pages;
        startViewingHasBeenCalled = true;
        viewPage(true);
    }

    /**
     * Clearing the cancel flag lets the coming page image through; a later sign call raises it
     * again.
     */
    private static Void viewPage(boolean start) {
        startViewingShallBeCancelled = false;
        if (isColorPad()) viewPageWithColorPad(start); else viewPageWithGrayPad();
        return null;
    }

    /**
     * Grey pads cannot show pages, so only the first-page notification is sent.
     */
    private static void viewPageWithGrayPad() {
        if (isFirstPage()) callOnViewerPageShowing(page);
    }

    /**
     * Installs the page-view button handler, asks the remote side to refresh its own view of the
     * page, then requests the page for the pad. The continuation builds zoom levels from that
     * page's size, resets to fit-width on the first view, refreshes buttons and starts viewing
     * with the current zoom.
     */
    private static void viewPageWithColorPad(boolean start) {
        DeviceApi.Button.setCallback(SignSession::handleDocViewButton);
        Optional<DeviceApi.Device.Display.Size> displaySizeSansBar = DeviceApi.Device.Display.getSizeSansBar();
        updateImageInBrowser(page);
        getImage(page, (BufferedImage renderedPage) -> {
            if (startViewingShallBeCancelled) return;
            Rectangle2D.Double pageSize = new Rectangle2D.Double(0, 0, renderedPage.getWidth(), renderedPage.getHeight());
            // Levels are rebuilt per page, so pages of different sizes get their own steps while
            // zoom keeps its last chosen level.
            zoomFactors = DocViewCalculation.calculateLevels(displaySizeSansBar.get(), pageSize, numberOfIntermediateLevels);
            if (start) setLastZoomToFitWidth();
            updateDocViewButtons();
            BufferedImage scaledPage = Image.scale(renderedPage, zoom.factor);
            boolean startSuccess = DeviceApi.DocumentViewing.start(scaledPage, plusOne(page), numberOfPages);
            if (startSuccess && isFirstPage()) callOnViewerPageShowing(page);
        });
    }

    private static boolean isFirstPage() {
        return 0 == page;
    }

    private static void callOnViewerPageShowing(int page) {
        call("onViewerPageShowing", new Object[]{page});
    }

    private static int plusOne(int x) {
        return 1 + x;
    }

    /**
     * Finds a fit-width level only if calculateSpecialLevels kept it; when fit-height has the
     * larger factor there is none, and zoom keeps its previous value.
     */
    private static void setLastZoomToFitWidth() {
        zoomFactors.stream()
                .filter((DocViewCalculation.LevelAndFactor x) -> DocViewCalculation.ZoomLevel.FitWidth == x.level)
                .findFirst()
                .ifPresent((DocViewCalculation.LevelAndFactor x) -> zoom = x);
    }

    /**
     * Builds the zoom steps for viewing a page. The fixed levels are fit-page, the larger of
     * fit-height and fit-width, and a maximum of 1.5 times the larger fit; evenly spaced
     * intermediate steps lie between them.
     */
    static class DocViewCalculation {
        final static double arbitraryMax = 1.5;

        enum ZoomLevel {FitPage, FitHeight, FitWidth, Maximum, Intermediate}

        /**
         * Example: display 800 by 480, page 600 by 800. Fit-height is 0.6, fit-width is 1.333 and
         * fit-page is 0.6. The maximum is max(1.5 * 1.333, 1.5 * 0.6) = 2.0. Intermediate and any
         * other level give 1.0.
         */
        private static double calculateFactor(
                DeviceApi.Device.Display.Size display,
                Rectangle2D.Double page,
                ZoomLevel level
        ) {
            double fitHeightFactor = display.height / page.height;
            double fitWidthFactor = display.width / page.width;
            double fitPageFactor = Math.min(fitWidthFactor, fitHeightFactor);
            double maxHeightFactor = arbitraryMax * display.height / page.height;
            double maxWidthFactor = arbitraryMax * display.width / page.width;
            double maxFactor = Math.max(maxWidthFactor, maxHeightFactor);
            switch (level) {
                case FitPage: return fitPageFactor;
                case FitHeight: return fitHeightFactor;
                case FitWidth: return fitWidthFactor;
                case Maximum: return maxFactor;
            }
            return 1.0;
        }

        static class LevelAndFactor {
            final ZoomLevel level;
            final double factor;
            private LevelAndFactor(ZoomLevel level, double factor) {
                this.level = level;
                this.factor = factor;
            }
            static LevelAndFactor of(ZoomLevel level, double factor) {
                return new LevelAndFactor(level, factor);
            }
        }

        static List<LevelAndFactor> calculateLevels(
                DeviceApi.Device.Display.Size display,
                Rectangle2D.Double page,
                int numberOfIntermediateLevels) {
            LinkedList<LevelAndFactor> levels = calculateSpecialLevels(display, page);
            return addIntermediateLevels(levels, numberOfIntermediateLevels).collect(Collectors.toList());
        }

        private static LinkedList<LevelAndFactor> calculateSpecialLevels(
                DeviceApi.Device.Display.Size display,
                Rectangle2D.Double page) {
            Function<ZoomLevel, LevelAndFactor> calc =
                    (level) -> LevelAndFactor.of(level, calculateFactor(display, page, level));

            LinkedList<LevelAndFactor> list = new LinkedList<>();
            LevelAndFactor fitPageLevel = calc.apply(ZoomLevel.FitPage);
            LevelAndFactor fitHeightLevel = calc.apply(ZoomLevel.FitHeight);
            LevelAndFactor fitWidthLevel = calc.apply(ZoomLevel.FitWidth);
            LevelAndFactor maxLevel = calc.apply(ZoomLevel.Maximum);

            list.add(fitPageLevel);
            // Fit-page equals the smaller of the two fits, so only the larger one adds a new step.
            list.add(fitHeightLevel.factor < fitWidthLevel.factor ? fitWidthLevel : fitHeightLevel);
            list.add(maxLevel);
            return list;
        }

        /**
         * Splits the intermediate steps between the two gaps in proportion to their widths. With
         * factors 0.6, 1.333 and 2.0 and two steps, (0.733 / 1.4) * 2 truncates to 1, so each gap
         * gets one midpoint, 0.967 and 1.667. Sorting makes zoomIn and zoomOut step in order.
         */
        private static Stream<LevelAndFactor> addIntermediateLevels(
                LinkedList<LevelAndFactor> levels,
                int numberOfIntermediateLevels
        ) {
            double minFactor = levels.getFirst().factor;
            double fitFactor = levels.get(1).factor;
            double maxFactor = levels.getLast().factor;
            double factorWidth = maxFactor - minFactor;
            int numberOfLowIntermediates = (int) ((fitFactor - minFactor) / factorWidth * numberOfIntermediateLevels);
            int numberOfHighIntermediates = numberOfIntermediateLevels - numberOfLowIntermediates;
            double lowStep = (fitFactor - minFactor) / (numberOfLowIntermediates + 1);
            double highStep = (maxFactor - fitFactor) / (numberOfHighIntermediates + 1);

            Stream<LevelAndFactor> lowIntermediates = IntStream.rangeClosed(1, numberOfLowIntermediates)
                    .mapToDouble((int k) -> minFactor + k * lowStep)
                    .mapToObj((double d) -> LevelAndFactor.of(ZoomLevel.Intermediate, d));

            Stream<LevelAndFactor> highIntermediates = IntStream.rangeClosed(1, numberOfHighIntermediates)
                    .mapToDouble((int k) -> fitFactor + k * highStep)
                    .mapToObj((double d) -> LevelAndFactor.of(ZoomLevel.Intermediate, d));

            return Stream.concat(
                            levels.stream(),
                            Stream.concat(lowIntermediates, highIntermediates))
                    .sorted((a, b) -> Double.compare(a.factor, b.factor));
        }
    }

    private static void updateImageInBrowser(int pageNumber) {
        call("onStaticAppletGetImage", new Object[]{plusOne(pageNumber), 1});
    }

    /**
     * The page is requested one-based. The continuation runs only when the reply has data that
     * decodes as Base64 into a readable image; otherwise it is never called.
     */
    private static void getImage(int pageNumber, Consumer<BufferedImage> conti) {
        callAndContinue("onStaticAppletGetImage", new Object[]{plusOne(pageNumber), 2},
                (JSONObject m) -> Message.getDataResponse(m).flatMap((String response) -> readImage(Base64.decodeBase64(response))).ifPresent(conti)
        );
    }

    static void getEsoXml(Consumer<String> consumer) {
        callAndContinue("onStaticAppletGetEsoXml", new Object[0],
                (m) -> Message.getDataResponse(m).ifPresent(consumer)
        );
    }

    /**
     * Every button is forwarded to the event stream first. Only paging and zoom buttons redraw;
     * setPage clamps, so Prev on the first page redraws the same page.
     */
    private static void handleDocViewButton(DeviceApi.Button.Event event) {
        buttonEventResponder.call(event);
        switch (event.kind) {
            case Prev: setPage(getPage() - 1); break;
            case Next: setPage(getPage() + 1); break;
            case ZoomIn: zoomIn(); break;
            case ZoomOut: zoomOut(); break;
            default: return; // other buttons don't change the view
        }
        viewPage(false);
    }

    private static void updateDocViewButtons() {
        ButtonControl.updateDocViewButtons(hasPrevPage(), hasNextPage(), canZoomIn(), canZoomOut());
    }

    /**
     * Forwards the event to the stream and then dispatches on its kind.
     */
    private static void handleSignModeButton(Consumer<Void> onOk, DeviceApi.Button.Event event) {
        buttonEventResponder.call(event);
        handleSignModeButton(onOk, event.kind);
    }

    /**
     * OK runs the supplied action and Repeat asks for a repeat. The listed navigation and other
     * kinds cancel, while kinds not listed, such as Rotate, do nothing.
     */
    private static void handleSignModeButton(Consumer<Void> onOk, DeviceApi.Button.Kind kind) {
        switch (kind) {
            case Prev:
            case Next:
            case ZoomIn:
            case ZoomOut:
            case Cancel:
            case StartSignature:
            case Rotate90:
            case Unknown: callCancel(); break;
            case Repeat: callRepeat(); break;
            case Ok: onOk.accept(null); break;
        }
    }

    /**
     * Forces the next smartDeviceSearch to enumerate again before reporting the loss.
     */
    private static void onDisconnect() {
        skipDeviceSearch = false;
        callDisconnect();
    }

    private static void callDisconnect() {
        call("onStaticAppletError", new Object[]{"DISCONNECT"});
    }

    private static void callCancel() {
        call("onStaticAppletSignatureCancel", getEmpty());
    }

    private static void callRepeat() {
        call("onStaticAppletSignatureRepeat", getEmpty());
    }

    /**
     * The 2 passed before the session id appears in both this and the finished message.
     */
    private static void callCaptureStarted() {
        call("onStaticAppletCaptureStarted", new Object[]{2, signSession});
    }

    private static void callSignatureFinished() {
        call("onStaticAppletSignatureFinished", new Object[]{2, signSession});
    }

    private static Void callError(String errorMessage) {
        call("onStaticAppletError", new Object[]{errorMessage});
        return null;
    }

    /**
     * Loads the device library before anything that talks to the device: the certificate lookup
     * and the key setup.
     */
    static void init() {
        DeviceApi.load();
        LoadTheDriverXmlCertificate.fromDefaultLocations();
        maySetSignKey();
    }

    /**
     * Only runs when a PKCS#12 file is configured. Its password is the signKey.password setting. If
     * it is rejected, the device keeps its default key and only a warning is logged.
     */
    private static void maySetSignKey() {
        Optional<Path> signKey = SignResource.getSignKeyP12();
        signKey.ifPresent((Path x) -> {
            if (!DeviceApi.Crypto.SignKey.setFromPkcs12(x, SignResource.getTextResource("signKey.password").orElse("")))
                logger.warn("Overriding the default sign key failed.");
        });
    }

    /**
     * Tries DriverXmlCertificate.xml in the working directory, then beside the jar, then in the
     * jar directory's parent. It stops at the first existing file the device accepts. An existing
     * but rejected file logs a warning and the search goes on; missing files are skipped quietly.
     */
    static class LoadTheDriverXmlCertificate {
        private static void fromDefaultLocations() {
            Deque<Path> certPaths = new ArrayDeque<>();
            certPaths.add(Paths.get("DriverXmlCertificate.xml"));
            Consumer<Path> add1 = (Path dir) -> getPath(
                    dir.toString() + File.separatorChar + "DriverXmlCertificate.xml")
                    .ifPresent(certPaths::add);
            getJarDir().ifPresent(add1);
            getJarDir().map(Path::getParent).ifPresent(add1);

            for (Path path : certPaths) {
                if (path.toFile().exists())
                    if (DeviceApi.DriverXmlCertificate.set(path))
                        return; // essential success
                    else
                        logger.warn("Could not find the Driver XML Certificate.");
            }
        }

        /**
         * Paths.get(URI) throws for URIs it cannot map to a path, which becomes an empty result
         * here.
         */
        private static Optional<Path> getPath(URI path) {
            try {
                return Optional.of(Paths.get(path));
            } catch (Exception e) {
                return Optional.empty();
            }
        }

        private static Optional<Path> getPath(String path) {
            try {
                return Optional.of(Paths.get(path));
            } catch (Exception e) {
                return Optional.empty();
            }
        }

        /**
         * At a filesystem root the parent is null, so map yields empty and that candidate is left
         * out.
         */
        private static Optional<Path> getJarDir() {
            return getJarPath().map(Path::getParent);
        }

        private static Optional<Path> getJarPath()
        {
            try {
                return Optional.of(SignSession.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                        .flatMap(LoadTheDriverXmlCertificate::getPath);
            }
            catch (URISyntaxException e) {
                return Optional.empty();
            }
        }
    }

    /**
     * Clears the device-search shortcut and session state before telling the remote side it is
     * loaded, so its first search really enumerates.
     */
    static void start() {
        skipDeviceSearch = false;
        resetState();
        callAppletLoaded();
    }

    private static void callAppletLoaded() {
        call("onStaticAppletLoaded", getEmpty());
    }

    private static Object[] getEmpty() {
        return new Object[]{};
    }

    static String getCryptoIdInfo() {
        return DeviceApi.Crypto.getCryptoIdInfo().orElse("Error.");
    }

    static JSONArray getCryptoIdsAsJsonArray() {
        return new JSONArray(DeviceApi.Crypto.getCryptoIds()
                .stream()
                .map(SignSession::toJsonObject)
                .toArray()
        );
    }

    /**
     * Only fields the crypto id reports are added, so the object can be empty.
     */
    static JSONObject toJsonObject(DeviceApi.Crypto.CryptoId cryptoId) {
        JSONObject obj = new JSONObject();
        cryptoId.getDescription().ifPresent((String x) -> obj.put("description", x));
        cryptoId.getPadCertLength().ifPresent((Integer x) -> obj.put("padCertLength", x));
        cryptoId.getPadNotaryLength().ifPresent((Integer x) -> obj.put("padNotaryLength", x));
        return obj;
    }

    static String getFirmwareVersion() {
        return DeviceApi.Device.Info.getFirmwareVersion().orElse("Error.");
    }

    static String getDeviceType() {
        return DeviceApi.Device.Info.getProductName().orElse("Error.");
    }

    static String getOpenState() {
        return DeviceApi.Device.State.getOpenState().map((Integer x) -> x.toString()).orElse("Not sure.");
    }

    /**
     * The pad clock is reported as epoch milliseconds in text form.
     */
    static String getDeviceTime() {
        return DeviceApi.Crypto.getRtcTime()
                .map(Instant::toEpochMilli)
                .map(Object::toString)
                .orElse("Error.");

    }

    /**
     * ImageIO.read returns null when no reader recognises the bytes, which ofNullable turns into
     * an empty result.
     */
    private static Optional<BufferedImage> readImage(byte[] imageBytes) {
        try {
            BufferedImage pageImage = ImageIO.read(new ByteArrayInputStream(imageBytes));
            return Optional.ofNullable(pageImage);
        } catch (IOException e){
            return Optional.empty();
        }
    }

    /**
     * Fixed slot order: bio data, certificate, signature image, notary info, device name and
     * serial. Reading the image also fires the getSignatureImage hook, which can release a waiting
     * onFinished.
     */
    static String[] getPreliminaryData(int width, int height, boolean withAlpha) {
        String[] ret = new String[6];
        ret[0] = getBioData();
        ret[1] = getDeviceCertificate();
        ret[2] = getSignatureImageAsBase64OrEmpty(width, height, withAlpha);
        ret[3] = getNotaryInfo();
        ret[4] = getDevice();
        ret[5] = getDeviceSerial();
        return ret;
    }
}
