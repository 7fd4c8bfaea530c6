/*
 * Maps a protocol number to its decoder; an unknown number gets a plain Response with only the
 * header read.
 */
package com.quavivio.app.family.protocol3537;

public class ResponseFactory {
	public static Response create(byte[] data, int protocolNo) {
		switch (protocolNo) {
		case 176:
			return new UploadLocationResponse(data);
		case 78:
			return new GetServerTimeResponse(data);
		case 193:
			return new PushMessageResponse(data);
		default:
			return new Response(data);
		}
	}
}
