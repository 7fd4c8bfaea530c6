/*
 * Decodes the protocol 78 reply after Response has read the header. A read failure is logged and
 * leaves serverTime null; the stream is closed either way.
 */
package com.quavivio.app.family.protocol3537;

import com.quavivio.app.family.util.ProtocolUtil;

import java.util.Date;

/**
 * Content: the server's time as six date bytes, then the end sign.
 */
public class GetServerTimeResponse extends Response {
	public Date serverTime;

	public GetServerTimeResponse(byte[] data) {
		super(data);
		try {
			serverTime = ProtocolUtil.readDate(dis);
			endSign = dis.readChar();
			debug();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStream();
		}
	}
}
