/*
 * Heartbeat for protocol 183. Callers set the public fields, then pack() writes the uid and this
 * three-byte body.
 */
package com.quavivio.app.family.protocol3537;

import com.quavivio.app.family.protocol.State;

import java.io.IOException;

/**
 * Content after the uid: one byte each for state, battery (percent) and signal level (0-4).
 */
public class HeartbeatRequest extends Request {
	public int signalStrength;
	public int battery;
	public boolean isGPSFix;

	public HeartbeatRequest() {
		super(183);
	}

	@Override
	protected void packBody() throws IOException {
		State state = new State();
		state.gpsState = isGPSFix ? State.GPS_FIX : State.GPS_NO_FIX;
		dos.write(state.pack());
		// write keeps only the low byte, so 300 would go out as 44.
		dos.write(battery);
		dos.write(signalStrength);
	}
}
