/*
 * Base class for a signing component that talks to a page's JavaScript window through a JSObject.
 * Subclasses implement device search, the signing lifecycle and data retrieval. This class holds
 * the state they share: the sign session, the stop and disconnect flags, and the current signature
 * image with its thread. getPreliminaryData calls six subclass getters and packs their results
 * into one array. createAlpha copies an image into an ABGR image and sets the alpha of pure white
 * pixels.
 */
package com.dallavo.frigg.signapplet;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.logging.Logger;

import netscape.javascript.JSObject;

public abstract class AbstractSignApplet {

	protected String dummydata1 ="MIILUgIBAzCCCxgGCSqGSIb3DQEHAaCCCwkEggsFMIILATCCBY8GCSqGSIb3DQEHBqCCBYAwggV8\n"
			+ "AgEAMIIFdQYJKoZIhvcNAQcBMBwGCiqGSIb3DQEMAQYwDgQINM+VoZN24/8CAggAgIIFSEY/OtqV\n"
			+ "6DC6+c1FNEPqkmdEZNz87Iixom+ve1SVUgZMp3KViQ1L3r7T4cj19rkfiKSHbuYcNqtLtpPn3pCs\n"
			+ "udYwdcqChlglqvXlZhzI2F77Vg8+k2BZWRDWguc6AZNThSfCHP9fNttHwg9krRKxI9LUWBUXTqZn\n"
			+ "2KeAmrCb6Tq95kkJgn2TUvPYP1ydYWsNQrOVyA3cr03Qiigan/0SS0dwFbKP6HtJLuRqj9f1bxF7\n"
			+ "BroUhBc3CQJxSa9OUe1KLkElQ0OcBN/8nf3MzQa3Ssr7XUhwzAlLyboL/QdKwGeHEfNi9g2RGF6R\n"
			+ "wOt1b6TWG+ECGcnx+NBx3UC/wqhJYCJfROrizxsxT5mlGWaO5ckao5QkwEHKnUK62sy8+jRZfw0Q\n"
			+ "O1mm3Q4vPMldE1bwyL7QxB6eaDLFt++Spn3vAMRfW/dJ22Alnd2c5nKxOYAYbZ4vDJr+yrvFw14L\n"
			+ "RYN5KcvOa5SfnnSBnIwgE8sjVXpD4MHUwRo1IZv8N1scioI7fu+M0HNuhK05vFkPIT2EKn3FtSdo\n"
			+ "blPuJ5bfMoRYkyafwiYYPEZD+9qOHcf5MzKBkIkvthwpPnCWq3LL/xHCr+pyV02gWGiVeCSc5osO\n"
			+ "j8yyrBQIi1mYuuDaG5RD5m2kXFu4Ms1kaD7EF24PvWz6g3JAIOF3oOHePqTFCK+kFeJD4B4nH/SZ\n"
			+ "YQy2iiSzZEiSa2MqbajkxZtF11ARgja/Xqdwiy2MAqQH7eK2KcGjAmlg2V5QKqIR8ZAwFb/DFVDr\n"
			+ "TN8t89va8VdojUhKpbu1ZT0Y+uagShJrwHgxljORFt9E5CohjNPO8DtXTNXlKUVr0OO76ZSqyQQg\n"
			+ "25dUMfx3785gZw/Ef1IJL5rEsBXhLHREmuaIzNLgI0Zv/hYTaTpyvtTEyxIAx/kBOzJ/U8VPODc1\n"
			+ "m9LllCLNr53C1Rp0ykq0h9F9h3xQWC6iSJ5e4yEJjQncc5ABWzNYQBKt+Lfc8OvgvKtsEvofbIme\n"
			+ "/ENjXN66YcMsTc3MQypGlGZj2+Kwx+A911qxWH6YtOF4VYsu5ZwJ1tbxluUATODVmqqY5X1nji2v\n"
			+ "UqDegiu5JCfK/ZuGXoveA1WYuFvq8dyOyuWEfeIu7Db0ZP9FZeUpNHaa/D+Vs0Eh0WYcm7Heg4VW\n"
			+ "iXKEY2mEnvwlqRY3blaOtac8ZRK6j9avhe2MIMBiKyYjlUmX6chRtZMKgh1QY+pmNjcpJ95WToGW\n"
			+ "QVa6uCSww6FUZc0seFPoDKfDKqnyco6/nSGkLt/IyVR+op1jjMEYB/6QRyrvrcWR+QQzsafx0KTI\n"
			+ "GgU+MGFA20FG02/CwJNsjADV0IM9ED8k3zmpfflZBOgy6919oMrK7W+WVdeJYUJjfhvzBo7u0Lhp\n"
			+ "jMaXcAalGCcrogx9AMm947dSK/d3XJ/jFI9AbacdmnPbGECN5SzeRkNFW7JpVcPmFq1C6cn5tsq6\n"
			+ "CueUGD1ZpO6VbkPWdJt/fbo2aClhSwzHsJx6xUIDuERAF5X8iWG6GGL4Dxxu2q6aVZY+zyd+Vqf2\n"
			+ "cX2Vl9aMci6J/IVGCkyJ5qsJGCh2xiQ3loH8ynsSqFwjRXqSRgQ7U4fOeTVCKs26NAUHoH5l7wF7\n"
			+ "/8xgMmKeYx5lRGEtbw+6bcE7S2SvkkhYJ02gvSAv9/yr7/2OTFUKAiUBrlU4WK0zBfEtOnvuQvxd\n"
			+ "KGi+F0IsUCB8vvxU8RGHxqzoyl3cER2dexGnplZ8owmHpgz25F9OUz/c1lBNcvzER27QOWbxRnZq\n"
			+ "YO9AUO8VEh03jGw0jrOK97oXASSQF4AiB9jmkxe1WnG/+7uOMIIFagYJKoZIhvcNAQcBoIIFWwSC\n"
			+ "BVcwggVTMIIFTwYLKoZIhvcNAQwKAQKgggTuMIIE6jAcBgoqhkiG9w0BDAEDMA4ECCJudQzR+xjQ\n"
			+ "AgIIAASCBMjmhdhRDZHjLtJ/bAKc5ZvDID4JvA+OpVGwm3gqyUnKZDvJ0LNASM6kA7q2IA7vpOYf\n"
			+ "IbY93jHW+c6W+YHcKrfP2q06ZY46tVdAwr2aMJUx2rf4QcwIdpLLpCOwneijlkND4ViqF0opuLHV\n"
			+ "zbJ8oAO/xbTmdAimVpywMchpG/AnDDfVha1LdRFuPx7G4GE3GFJnojRB78eSk1atzuBzKAX/g98D\n"
			+ "XmujUNT8HhhT1/swmFdHHXQAzK+mSMbok8JPORww0TCaU9Op0+bHjTNPJTm3ouMhUQ/C4pN0VxdH\n"
			+ "Kd4qCmGE+Ml0sgoUp42XUJPgidggNDcNYY2cKs/1krVNd9kwVmizqkv3XsR8xLSIeBWsGgFdVpyn\n"
			+ "t7C4qpGzdz5Jh4+8gUR2XB4KpOjePDidbWNVhltC3nfWWkSKk38qyC/1T98xk4Hci9L9MeTyJ8Bl\n"
			+ "pZgqnLmqQepqw0P/gwu2sIZlg2nyqOfjGVLtOGBnUE/bQySLOjXgESuoldc/wrG4BRA1J0tqygQL\n"
			+ "KRYLs+6NXdXwb0B1+nEsoiuLuGltKhkAbZ8m2cp2ffTTcbVcgYs9JY9wQaDoWuELxpFsA7PzOjyz\n"
			+ "eGGzSXnMi+wCSKe3F4n4FfeevX8BiiEtcXp32B6UXRCBJqskcaLFcRBm5KbjxKnayAe4O2Cf5M4D\n"
			+ "PtXdM2w7A7vyipQOviKRnySbp1NnCXIRmqcDlxDLTuu4PAqC4jhvF6dyTNNsOuRox23cwyh/bJ0s\n"
			+ "wlhwXbS9IMTGNe3C118TbofWKM9rNXCS5WGbPlMnl3Ff+5XbVZHzaH/AK7beSEbwsLBFMlg6xiSe\n"
			+ "gp6tqnjmbem1I/xXB6mub7GEZd623pB8HSWnP6HSitpbJAf5i9BJhUnuNkAnUYnsQg7eR6bjH+NS\n"
			+ "4EH3TtYa1aQ//TTn43N7WJ0BCmWVz5Jy3Utu4IixTHbJVEwO+0VLTviRmRpIpIQ6PDh7SmuEGrit\n"
			+ "xzh/noY4LFD9dJ9DHY7Eu7swKDmQAri9ihHyNx1nG6cCNI89OKsIP2cw8m3Z1bI4Sl1KtAXTs1O5\n"
			+ "I1BcOuJD+1co5gGuvoGOhiO5wYMYWgs3ho69L2COE4KJMoOP3Y9woauU1VaP+P4pjj/HoDcF9yMq\n"
			+ "TYR0IUJ6mLfPGpGqkDQizDn7u3M6Mz6AN7l34XgB5f0FqYRh4d3O4IZBvS4ZNKTU/iaDRrHNmAMJ\n"
			+ "Z3anfAeCFhyaU4c/bovnBSW8OWG7OsFxFc8kP+JDtLGphE4+aJog/o78YFi18xu4nYSIJ3i4IfmG\n"
			+ "9lzBZ1enMSiwdhU/ubuCjm1OrVee57rZuerukFFKweavCZNaTwtLB85/BvLZ+8NF0k9trCFj34E1\n"
			+ "Nw4lRPp1Hl9XLZDWdLtLbK0zeMfTM+c+ioUlQ33mTubazuhYJGQhIgHv6xu92Imuv2L3myPBxx3w\n"
			+ "H1ec88piendUZF0/uKInfsyqKT/cCONKhTFrCYqChWS1wabedcxECsOFagjCWnZ72CYw07QH6PEu\n"
			+ "vFu7zgUubDvjGrlo+qX1Bfk4My1yaiQNIDm5mzis0Ehe32NckeDVCpMqXSu+fZaDcnMiKkSKidjz\n"
			+ "y9PhfhhDbidzw0RfXjcgUgktyVsmwng7HB9/+v//csw/O1gxTjAjBgkqhkiG9w0BCRUxFgQUoXOO\n"
			+ "JSIvZgyTQjUvrYxTuKvxnU0wJwYJKoZIhvcNAQkUMRoeGABzAG8AZgB0AHcAYQByAGUAcgBvAG8A\n"
			+ "dDAxMCEwCQYFKw4DAhoFAAQUstsq/9MhJK/OOEBl1Y7CUyTNbGQECID+W5wjcyyeAgIIAA==\n";
	
	protected String dummydata2 = "T2ZpcHVzZXNvMzM3";
	protected String dummydata3 = "c29mdHdhcmVyb290";
	
	/**
	 * This class only reads the session through getSignSession and never assigns it.
	 */
	protected String signSession;
	/**
	 * Stays false until getPreliminaryData stores the caller's choice here.
	 */
	protected boolean withHashDialog = false;
	
	/**
	 * Static, so one value is shared by every instance, and setResetSoPadCom changes it for all of
	 * them at once. It starts as true.
	 */
	protected static boolean resetSoPadCom = true;
	

	/**
	 * Set only through setWindow in this class. Subclasses receive a window again in
	 * start(JSObject).
	 */
	protected JSObject window;

	/**
	 * The placement and size are doubles. The timeout is a boxed Integer, so an implementation may
	 * be passed null.
	 */
	public abstract void startSigning(double x,
			double y, double width, double height, int resolution, int page, String signSession, Integer signatureTimeout);

	public String getSignSession() {
		return signSession;
	}

	public abstract void stopSigning(boolean showManufacturerLogo);
	
	public abstract void finishSigning();

	public abstract String getSignatureImage(int width, int height,
			boolean withAlpha);

	public abstract int getDeviceCount();

	public abstract int executeDeviceSearch();

	public abstract String getDevice();
	
	public abstract boolean getDeviceOpened();
	
	public abstract String getBioData();

	public abstract String getEncryptedAesKey(byte[] preliminaryDocHash);

	public abstract void setFinalDocHash(byte[] finalDocumentHash);

	public abstract String getSignedFinalDocHash();

	public abstract String getDeviceCertificate();

	public abstract String getNotaryInfo();
	
	public abstract String getDeviceSerial();
	
	/**
	 * Named after the runtime subclass's simple name, so each subclass logs under its own name.
	 */
	private Logger log = Logger.getLogger(this.getClass().getSimpleName());

	/**
	 * Volatile, so an image written by one thread is visible to any thread that calls
	 * getCurrentSignatureImage, without locking.
	 */
	protected volatile BufferedImage currentSignatureImage;

	/**
	 * Not volatile, unlike the flags. This class only stores and returns it.
	 */
	private Thread signatureImageThread;

	/**
	 * Written together with disconnect by setStopSignature.
	 */
	protected volatile boolean stopSignature;
	
	protected volatile boolean disconnect;
	
	protected volatile boolean stopSignatureDeviceDisconnected;
	
	/**
	 * Obtiene todos los datos necesarios para poder realizar un firmado
	 */
	public String[] getPreliminaryData(int width, int height, boolean withAlpha, boolean withHashDialog) {
		// Stored before any getter runs, so subclass getters called below can read the caller's
		// choice.
		this.withHashDialog = withHashDialog;
		// Callers rely on these positions: 0 bio data, 1 device certificate, 2 signature image, 3
		// notary info, 4 device, 5 device serial. The getters run in index order, and if one
		// throws, the exception propagates and no array is returned.
		String[] ret = new String[6];
		ret[0] = getBioData();
		ret[1] = getDeviceCertificate();
		ret[2] = getSignatureImage(width, height, withAlpha);
		ret[3] = getNotaryInfo();
		ret[4] = getDevice();
		ret[5] = getDeviceSerial();
		return ret;
	}
	
	
	public abstract void startViewing(int pages, int resolution);
	
	public abstract void keepAlive();
	
	public abstract void init();
	
	public abstract void start(JSObject window);
	
	public abstract void stop(boolean disconnect);
	
	public abstract void destroy(boolean disconnect);


	public BufferedImage getCurrentSignatureImage() {
		return currentSignatureImage;
	}


	public void setCurrentSignatureImage(BufferedImage currentSignatureImage) {
		this.currentSignatureImage = currentSignatureImage;
	}


	public Thread getSignatureImageThread() {
		return signatureImageThread;
	}


	public void setSignatureImageThread(Thread signatureImageThread) {
		this.signatureImageThread = signatureImageThread;
	}


	public boolean isStopSignature() {
		return stopSignature;
	}

	public boolean isDisconnect() {
		return disconnect;
	}

	/**
	 * These are two separate volatile writes, so a thread reading between them may see the new
	 * stopSignature with the old disconnect value.
	 */
	public void setStopSignature(boolean stopSignature, boolean disconnect) {
		this.stopSignature = stopSignature;
		this.disconnect = disconnect;
	}

	public JSObject getWindow() {
		return window;
	}


	public void setWindow(JSObject window) {
		this.window = window;
	}
	
	/**
	 * Static, so it takes effect for every instance, including ones created earlier.
	 */
	public static void setResetSoPadCom(boolean reset){
		resetSoPadCom = reset;
	}
	
	protected BufferedImage createAlpha(BufferedImage src, int alpha) {
	    // Returns null for a null source or an alpha outside 0..255. The non-short-circuit |
	    // evaluates all three tests, which is harmless because only the first one touches src.
	    if(src == null | alpha < 0 | alpha > 255) {
	        return null;
	    }
	    // TYPE_4BYTE_ABGR gives the copy an alpha band, so getAlphaRaster returns a raster below.
	    // The draw uses the same size on both sides, so pixels are copied one to one.
	    BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(),BufferedImage.TYPE_4BYTE_ABGR);
	    Graphics2D g2 = dest.createGraphics();
	    g2.drawImage(src, 0, 0, dest.getWidth(),dest.getHeight(),
	    		0, 0, src.getWidth(), src.getHeight(), null);
	    // The alpha raster shares its data with dest, so the writes below change dest directly.
	    final WritableRaster alphaRaster = dest.getAlphaRaster();
	    final WritableRaster raster = dest.getRaster();
	    if(alphaRaster != null && raster != null) {
	        for(int i = 0; i < dest.getHeight(); i++) {
	            for (int j = 0; j < dest.getWidth(); j++){
	                int pixel[] = new int[4];
	                pixel = raster.getPixel(j, i, pixel);
	                // The bands are red, green, blue and alpha. Only white pixels, whose bands 0, 1
	                // and 2 all read 255, get the new alpha. Every other pixel keeps the alpha it
	                // had after the draw. For example, alpha 0 makes white pixels fully transparent.
	                if (pixel[0] == 255 && pixel[1] == 255 && pixel[2] == 255){
	                    // The alpha raster has a single band, so the sample goes in a one-element
	                    // array.
	                    alphaRaster.setPixel(j, i, new int[]{alpha});
	                }
	            }
	        }
	    }
	   // Returns a new image and leaves src unchanged.
	   return dest;
	}
}
