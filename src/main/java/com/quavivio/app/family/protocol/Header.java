/*
 * Packs a fixed 12-byte frame header: version and format as one byte each, the protocol code in
 * two bytes, then a four-byte frame word and a four-byte content size, all big-endian.
 */
package com.quavivio.app.family.protocol;

import java.io.IOException;

/**
 * 头部字节格式
 * 
 */
public class Header extends BytePackage implements IHeader {
	public static final int FORMAT_BINARY = 0;
	public static final int FORMAT_JSON = 1;
	public static final int FRAME_MORE = 1;
	public static final int FRAME_OVER = 0;
	public static final int PROTOCOL_GPS_LBS = 3;
	private int version=0;
	private int format;
	private int protocolCode;
	private int frameSign;
	private int frameNo;
	private int contentSize;
	/**
	 * Equals the bytes pack writes: 1 + 1 + 2 + 4 + 4.
	 */
	public static final int HEAD_LENGTH = 12;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public int getProtocolCode() {
		return protocolCode;
	}

	public void setProtocolCode(int protocolCode) {
		this.protocolCode = protocolCode;
	}

	public int getFrameSign() {
		return frameSign;
	}

	public void setFrameSign(int frameSign) {
		this.frameSign = frameSign;
	}

	public int getFrameNo() {
		return frameNo;
	}

	public void setFrameNo(int frameNo) {
		this.frameNo = frameNo;
	}

	public int getContentSize() {
		return contentSize;
	}

	public void setContentSize(int contentSize) {
		this.contentSize = contentSize;
	}

	@Override
	public byte[] pack() throws IOException {
		dos.write(version);
		dos.write(format);
		dos.writeChar(protocolCode);
		// The top bit carries frameSign and the low 31 bits carry frameNo, and only bit 0 of
		// frameSign survives the shift; FRAME_MORE with frame 5 gives 0x80000005, while FRAME_OVER
		// gives 0x00000005.
		int frame = (frameSign << 31) | (frameNo & 0x7fffffff);
		dos.writeInt(frame);
		dos.writeInt(contentSize);
		bos.flush();
		byte[] buf=bos.toByteArray();
		close();
		return buf;
	}

	@Override
	public int length() {
		return HEAD_LENGTH;
	}
}
