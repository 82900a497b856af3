/*
 * Stand-in for the phone's Nokia UI API: FullCanvas, a Canvas that covers the whole screen.
 * The soft key codes are the ones MicroEmulator gives the left and right soft keys.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
