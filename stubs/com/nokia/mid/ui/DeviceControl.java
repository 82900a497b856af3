/*
 * Stand-in for the phone's Nokia UI API: DeviceControl. The vibrator is a device, so this only
 * prints that it vibrates, and for how long.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int freq, long duration) {
		System.out.println("Vibra " + freq + "% for " + duration + " ms");
	}
}
