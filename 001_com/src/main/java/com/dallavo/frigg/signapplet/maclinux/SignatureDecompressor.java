package com.dallavo.frigg.signapplet.maclinux;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

/**
 * Decompresses a signature from RLE format
 *
 */
public class SignatureDecompressor {

	private int width;

	private int height;

	private int byteIndex;

	private int[][] pixels;
	private Logger logger = Logger.getLogger(getClass().getSimpleName());

	/**
	 * @param width
	 *            desired width of the output image
	 * @param height
	 *            desired height of the output image
	 * @param workaround
	 *            if true, the width is rounded up to an even number,
	 *            no matter what value has been supplied as the width parameter
	 */
	public SignatureDecompressor(int width, int height, boolean workaround) {
		if (workaround) {
			this.width = (int) (Math.ceil((double) width / 2) * 2);
		} else {
			this.width = width;
		}
		logger.info("supplied width:" + width + ",set width:" + this.width);
		this.height = height;
		logger.info("set height:" + this.height);
		this.pixels = new int[this.width][this.height];
	}

	/**
	 * Converts 8 RLE bits to pixels in the supplied BufferedImage
	 * 
	 * @param byteValue
	 *            8 bits to be transformed to pixels
	 * @param bufferedImage
	 *            the image that should be modified
	 */
	public boolean writeByteBmp(int byteValue, BufferedImage bufferedImage) {
		boolean ret = false;
		int x = this.byteIndex % this.width;
		int yStart = (this.byteIndex / this.width) * 8;
		for (int i = 0; i <= 7; i++) {
			int y = yStart + i;
			if ((byteValue & (1 << i)) != 0) {
				try {
					if (this.pixels[x][y] != 1) {
						Graphics2D g = (Graphics2D) bufferedImage.getGraphics();
						g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						g.setColor(Color.BLUE);
						g.fillOval(x, y, 3, 3);
						this.pixels[x][y] = 1;
						ret = true;
					}
				} catch (IndexOutOfBoundsException e) {
					logger.info("invalid pixel x: " + x + " y: " + y + "set width: " + this.width + ", set height: "
							+ this.height);
				}
			}
		}
		this.byteIndex++;
		return ret;
	}

	/**
	 * Parses RLE data and passes it to writeByteBmp()
	 * 
	 * @param sigData
	 *            RLE encoded data as read from the signature device
	 * @param sigLength
	 *            length of the data to be parsed
	 * @param bufferedImage
	 *            image that will be modified with the new pixels
	 */
	public boolean parseDataRLE(byte[] sigData, int sigIndex, int sigLength, BufferedImage bufferedImage) {
		this.byteIndex = sigIndex;
		boolean ret = false;
		for (int i = 0; i < sigLength; i++) {
			int u = sigData[i] & 0xff;
			if (u == 0x00) {
				int num = (sigData[i + 1] & 0xff);
				for (int j = 1; j <= num; j++) {
					this.writeByteBmp(0x00, bufferedImage);
				}
				i++;
			} else {
				if (this.writeByteBmp(u, bufferedImage)) {
					ret = true;
				}
			}
		}
		return ret;
	}
}
