/*
 * Base for outgoing frames. pack() writes the uid and the subclass body into the shared buffer,
 * empties the buffer, and wraps the bytes in a frame with protocolNo, messageId and the binary
 * format.
 */
package com.quavivio.app.family.protocol3537;

import com.quavivio.app.family.protocol.BytePackage;
import com.quavivio.app.family.protocol.Header;
import com.quavivio.app.family.util.ProtocolUtil;

import java.io.IOException;

/**
 * A request frame: content = uid (writeUTF: 2-byte length + UTF-8), then the subclass's body.
 */
public abstract class Request extends BytePackage {
	public int protocolNo;
	public int messageId;
	public String uid;

	protected Request(int protocolNo) {
		this.protocolNo = protocolNo;
	}

	protected abstract void packBody() throws IOException;

	@Override
	public byte[] pack() throws IOException {
		// uid must be set before pack(), because writeUTF rejects null with a
		// NullPointerException.
		dos.writeUTF(uid);
		packBody();
		byte[] body = bos.toByteArray();
		close();
		return ProtocolUtil.frame(protocolNo, messageId, Header.FORMAT_BINARY, body);
	}

	@Override
	public int length() {
		// Builds the whole frame to measure it, and returns -1 when packing fails.
		try {
			return pack().length;
		} catch (IOException e) {
			return -1;
		}
	}
}
