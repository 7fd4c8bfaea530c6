/*
 * Joins a header and a content block into one packet by packing each in turn, concatenating the
 * bytes and logging the result as hex.
 */
package com.quavivio.app.family.protocol;

import android.util.Log;

import com.quavivio.app.family.util.ProtocolUtil;

import java.io.IOException;

/**
 * 协议包：头部 + 内容
 * 
 */
public class Protocol extends BytePackage {
	private IHeader header;
	private IContent content;

	public IHeader getHeader() {
		return header;
	}

	public void setHeader(IHeader header) {
		this.header = header;
	}

	public IContent getContent() {
		return content;
	}

	public void setContent(IContent content) {
		this.content = content;
	}

	@Override
	public byte[] pack() throws IOException {
		dos.write(header.pack());
		dos.write(content.pack());
		byte[] buf = bos.toByteArray();
		Log.d("Protocol", ProtocolUtil.bytesToHexString(buf));
		close();
		return buf;
	}

	@Override
	public int length() {
		// Returns -1 until both parts are set; pack has no such check and throws
		// NullPointerException when a part is missing.
		if (header == null || content == null)
			return -1;
		return header.length() + content.length();
	}

	public void debug() throws IOException {
		Log.d("Protocol", ProtocolUtil.bytesToHexString(pack()));
	}
}
