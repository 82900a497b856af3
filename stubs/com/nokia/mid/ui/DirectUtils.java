/*
 * Stand-in for the phone's Nokia UI API: DirectUtils on top of the MIDP host's images.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}

	/**
	 * A mutable image filled with argb; a fully transparent colour leaves it blank.
	 */
	public static Image createImage(int width, int height, int argb) {
		Image image = Image.createImage(width, height);
		if ((argb >>> 24) != 0) {
			Graphics g = image.getGraphics();
			g.setColor(argb);
			g.fillRect(0, 0, width, height);
		}
		return image;
	}
}
