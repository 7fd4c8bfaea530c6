/*
 * Base decoder for received frames, and the fallback type for protocol numbers that have no
 * decoder of their own.
 */
package com.quavivio.app.family.protocol3537;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A received frame. The constructor reads the 12-byte header (protocol number, message id) and
 * leaves dis at the first content byte; subclasses read the content, then the 2-byte end sign,
 * and call closeStream().
 */
public class Response {
	private static final String TAG = "Response";
	protected DataInputStream dis;
	protected boolean debug = true;
	public int protocolNo;
	public int messageId;
	public int endSign;

	public Response(byte[] data) {
		dis = new DataInputStream(new ByteArrayInputStream(data));
		try {
			// 2 + 2 + 4 + 4 bytes make up the 12-byte header.
			dis.skipBytes(2); // version, format
			protocolNo = dis.readUnsignedShort();
			// The mask drops the top bit, so 0x80000005 reads as 5.
			messageId = dis.readInt() & 0x7fffffff;
			// The size is discarded; subclasses find the end of the content from what remains in
			// the stream.
			dis.readInt(); // content size
		} catch (IOException e) {
			// A short header is logged and leaves the unread fields at 0.
			e.printStackTrace();
		}
	}

	public void debug() {
		if (debug) {
			Log.d(TAG, "protocolNo:" + protocolNo + ", messageId:" + messageId);
		}
	}

	public void closeStream() {
		try {
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
