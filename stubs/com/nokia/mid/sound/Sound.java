/*
 * Device stand-in for the Nokia UI API's Sound, the phone's tone player: it keeps the tune and its
 * gain but plays nothing, as the emulated phone has no tone generator.
 */
package com.nokia.mid.sound;

public class Sound {

	private final byte[] data;

	private final int type;

	private int gain = 255;

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loop) {
	}
}
