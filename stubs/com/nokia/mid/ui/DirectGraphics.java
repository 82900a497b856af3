/*
 * Stand-in for the phone's Nokia UI API: DirectGraphics over a MIDP Graphics, with the 1-bit
 * gray pixel format (one bit a pixel, first pixel in the high bit, a set bit a dark pixel).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {
	public static final int TYPE_BYTE_1_GRAY = 1;

	private Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void setARGBColor(int argb) {
		g.setColor(argb);
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		g.drawImage(image, x, y, anchor);
	}

	/**
	 * Reads the pixels of the image behind this Graphics; pixels outside it throw.
	 */
	public void getPixels(byte[] pixels, byte[] mask, int offset, int scanlength, int x, int y, int width, int height, int format) {
		int[] rgb = new int[width * height];
		((DisplayGraphics) g).getImage().getRGB(rgb, 0, width, x, y, width, height);
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int c = rgb[j * width + i];
				int bit = offset + j * scanlength + i;
				if (((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff) < 384)
					pixels[bit >> 3] |= (byte) (0x80 >> (bit & 7));
				else
					pixels[bit >> 3] &= (byte) ~(0x80 >> (bit & 7));
			}
		}
	}

	/**
	 * Draws each pixel whose mask bit is set: black where its pixel bit is set, else white.
	 */
	public void drawPixels(byte[] pixels, byte[] mask, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
		int color = g.getColor();
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int bit = offset + j * scanlength + i;
				if ((mask[bit >> 3] & (0x80 >> (bit & 7))) != 0) {
					g.setColor((pixels[bit >> 3] & (0x80 >> (bit & 7))) != 0 ? 0x000000 : 0xffffff);
					g.fillRect(x + i, y + j, 1, 1);
				}
			}
		}
		g.setColor(color);
	}
}
