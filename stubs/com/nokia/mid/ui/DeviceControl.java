/*
 * Device stand-in for the Nokia UI API's DeviceControl: the emulated phone has no backlight, so
 * setting the lights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
