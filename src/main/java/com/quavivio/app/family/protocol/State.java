/*
 * Encodes the device's phone alarm and GPS fix state into a single byte and decodes it back.
 */
package com.quavivio.app.family.protocol;

import java.io.IOException;

/**
 * 设备状态打包类
 * 
 */
public class State extends BytePackage {
	/**
	 * Phone values use only bits 0 and 3 to 5, and GPS_FIX uses bit 6, so one of each can be ORed
	 * without overlap; SOS_ALARM with GPS_FIX packs as 0x60.
	 */
	public static final int VIBRATION_ALARM = 0x01;
	public static final int VIBRATION_ALARM_2 = 0x28;
	public static final int SOS_ALARM = 0x20;
	public static final int NO_POWER_ALARM = 0x10;
	public static final int SHUTDOWN_ALARM = 0x18;
	public static final int NORMAL = 0x00;
	public static final int GPS_FIX = 0x40;
	public static final int GPS_NO_FIX = 0x00;

	public int phoneState;
	public int gpsState;

	public int getPhoneState() {
		return phoneState;
	}

	public void setPhoneState(int phoneState) {
		this.phoneState = phoneState;
	}

	public int getGpsState() {
		return gpsState;
	}

	public void setGpsState(int gpsState) {
		this.gpsState = gpsState;
	}

	@Override
	public byte[] pack() throws IOException {
		return new byte[] { (byte) (phoneState | gpsState) };
	}

	/**
	 * Reads only bytes[0]; an empty array throws ArrayIndexOutOfBoundsException.
	 */
	public static State unpack(final byte[] bytes) throws IOException {
		State state = new State();
		// The 0x39 mask keeps bit 0 and bits 3 to 5, every phone alarm value. A packed 0x41
		// unpacks to phone 0x01 and GPS 0x40.
		state.setPhoneState(bytes[0] & 0x39);
		state.setGpsState(bytes[0] & 0x40);
		return state;
	}

	@Override
	public int length() {
		return 1;
	}
}
