/*
 * Decodes a pushed message. The JSON text is read out, then parsed into a PushMessageJSONResp; any
 * failure leaves the defaults in place.
 */
package com.quavivio.app.family.protocol3537;

import com.quavivio.app.family.parse.PushMessageJSONResp;

import org.json.JSONObject;

/**
 * A server push (193). Content: UTF-8 JSON text, then the end sign. Neither field is ever null.
 */
public class PushMessageResponse extends Response {
	public String jsonContent = "";
	public PushMessageJSONResp mPushMessageJSONResp = new PushMessageJSONResp();

	public PushMessageResponse(byte[] data) {
		super(data);
		try {
			// All bytes left except the last two are text: with 50 available, 48 are JSON and 2
			// are the end sign.
			byte[] json = new byte[dis.available() - 2];
			dis.readFully(json);
			jsonContent = new String(json, "UTF-8");
			endSign = dis.readChar();
			mPushMessageJSONResp = new PushMessageJSONResp(new JSONObject(jsonContent));
			debug();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStream();
		}
	}
}
