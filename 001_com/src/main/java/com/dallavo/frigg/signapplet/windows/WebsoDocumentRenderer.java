package com.dallavo.frigg.signapplet.windows;

import com.mortennobel.imagescaling.ResampleOp;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import netscape.javascript.JSObject;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.jopensignature.sign.Dimension;
import org.jopensignature.sign.DocumentRenderer;
import org.jopensignature.sign.DocumentRendererListener;
import org.jopensignature.sign.Rectangle;

/**
 * Renders pages that the page's JavaScript supplies as base64 images, and caches each decoded page
 * by index.
 */
class WebsoDocumentRenderer implements DocumentRenderer
{
  Vector<DocumentRendererListener> listeners = new Vector<DocumentRendererListener>();
  JSObject window;
  int pageCount;
  
  /**
   * The resolution of this renderer's pages.
   */
  int resolution = 200;
  
  Logger log = Logger.getLogger(this.getClass().getSimpleName());
  
  HashMap<Integer, BufferedImage> pages = new HashMap<Integer, BufferedImage>();
  
  public WebsoDocumentRenderer(JSObject window, int pageCount, int resolution)
					  throws IOException
  {
    this.window = window;
    this.pageCount = pageCount;
    this.resolution = resolution;
  }

  /**
   * Size in pixels of the cached page image at the page resolution.
   */
  public Dimension getPageSize(int pageIndex) {
	  BufferedImage image = getPage(pageIndex);
	  
	  Dimension dimension = new Dimension(resolution, image.getWidth(), image.getHeight());
	  
	  return dimension;
  }

  public int getTotalPageCount() {
	  return pageCount;
  }
  
  public void render(int pageIndex, Rectangle regionOfInterest, java.awt.Graphics2D target)
  {
	  log.info("render page: " + pageIndex);
	  // Target resolution over page resolution. With a region at 400 on a 200 page, a width of 300
	  // becomes 150 page pixels and the scale is 2, so the crop is drawn back at 300.
	  double scale = regionOfInterest.getResolution() / resolution;
	  log.info("scale: " + scale);
	  log.info("width: " + regionOfInterest.getWidth() + ", height: " + regionOfInterest.getHeight() + ", x: " + regionOfInterest.getX() + ", y: " + regionOfInterest.getY() + ", resolution:" + regionOfInterest.getResolution());
	  
	  int width = (int)(regionOfInterest.getWidth() * resolution / regionOfInterest.getResolution());
	  int height = (int)(regionOfInterest.getHeight() * resolution / regionOfInterest.getResolution());
	  int x = (int)(regionOfInterest.getX() * resolution / regionOfInterest.getResolution());
	  int y = (int)(regionOfInterest.getY() * resolution / regionOfInterest.getResolution());
	  
	  log.info("width: " + width + ", height: " + height + ", x: " + x + ", y: " + y);

	  BufferedImage page = getPage(pageIndex);
	  
	  // Crops the page region into its own ARGB buffer before resampling.
	  BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	  Graphics2D graphics = bi.createGraphics();
	  graphics.drawImage(page, 0, 0, width, height, x, y, x+width, y+height, null);
	  graphics.dispose();
	  
	  target.drawImage(scale(bi,scale),null,0,0);

  }
   
  public BufferedImage scale(BufferedImage bufferedImage,  double scale){
	  ResampleOp resampleOp = new ResampleOp((int)(bufferedImage.getWidth() * scale),(int)(bufferedImage.getHeight() * scale));

	  return resampleOp.filter(bufferedImage, null);
	}

  
  public void addListener(DocumentRendererListener l) {
	  listeners.add(l);
  }
  
  public void removeListener(DocumentRendererListener l) {
	  listeners.remove(l);
  }

  /**
   * Decodes, and returns null if the stream fails.
   */
  private byte[] base64Decode(String s) {
      try {
          ByteArrayOutputStream  bos = new ByteArrayOutputStream();
          // false: the stream decodes instead of encoding
          Base64OutputStream b64os = new Base64OutputStream(bos, false);
          b64os.write(s.getBytes());
          b64os.flush();
          b64os.close();
          return bos.toByteArray();
      } catch (IOException ex) {
          log.log(Level.SEVERE, ex.getMessage(), ex);
          return null;
      }
  }
  
  /**
   * The JavaScript side numbers pages from 1. Action 1 asks for the page, then action 2 is polled
   * up to 10 times. Each call, successful or not, is followed by a 500 ms sleep, so a fetch takes
   * at least 0.5 s and at most about 5 s, unless an interrupt ends it. A null reply counts as empty.
   */
  private BufferedImage getPage(int pageNumber){

	  if(pages.containsKey(pageNumber)){
		  return pages.get(pageNumber);
	  }
	  
	  log.info("get page: "+pageNumber);
		  //Get the next page
	  int action = 1;
	  window.call("onStaticAppletGetImage",new Object[] { (pageNumber+1), action});
		  //get the actual page
	  action = 2;
	  Object[] args = new Object[] { (pageNumber+1), action};
	  String imgAsString = "";
  
	  for(int i=0; imgAsString.equals("") && i<10; i++){
		  imgAsString = (String) window.call("onStaticAppletGetImage", args);
		  if(imgAsString == null){
			  imgAsString = "";
		  }
  
		  try {
			  Thread.sleep(500);
		  } catch (InterruptedException e) {
			  // The interrupt is logged and ends the polling; the thread keeps its interrupt status.
			  log.log(Level.INFO, e.getMessage(), e);
			  Thread.currentThread().interrupt();
			  break;
		  }
	  }
  
	  log.info("image length: " + imgAsString.length());

	  final byte[] decodeStr = base64Decode(imgAsString);
  	  
  	  try {
		  
		  // ImageIO.read gives null for unreadable data. That null is not cached, so the page is
		  // requested again.
		  BufferedImage page = ImageIO.read(new ByteArrayInputStream(decodeStr,0,decodeStr.length));
		  
		  if (page != null) pages.put(pageNumber, page);

		  return page;

  	  	} catch (IOException e) {
  	  		log.log(Level.SEVERE, e.getMessage(), e);
		}
  	  return null;
  }

}
