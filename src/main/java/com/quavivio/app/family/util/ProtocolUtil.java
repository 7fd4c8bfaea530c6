/*
 * Builds and reads the binary frames sent over the socket, and packs dates and ints in the byte
 * layout the server uses. frame produces a complete request for SocketConnection to write.
 * readFrame cuts the incoming stream into frames using the size field in the header. Multi-byte
 * values are big-endian throughout, the default for DataOutputStream and ByteBuffer.
 */
package com.quavivio.app.family.util;

import com.quavivio.app.family.protocol.Header;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Socket frames: the 12-byte Header (protocol code = protocol number, frame number = message id,
 * content size) followed by the body, which always ends in the 2-byte END_SIGN.
 */
public class ProtocolUtil {
	/**
	 * Written with writeChar as two bytes, 0x0D and then 0x0A.
	 */
	public static final int END_SIGN = 0x0D0A;

	/** Big-endian: byte 0 is the highest. */
	public static byte[] intTo4Byte(int value) {
		// For example, 0x01020304 gives {1, 2, 3, 4}.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff stops a negative byte from printing as eight hex digits, so -1
			// prints as "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static byte[] frame(int protocolNo, int messageId, int format, byte[] body) throws IOException {
		Header header = new Header();
		header.setFormat(format);
		header.setProtocolCode(protocolNo);
		header.setFrameNo(messageId);
		// The content size counts the body plus the 2-byte END_SIGN, so a 10-byte body gives 12.
		header.setContentSize(body.length + 2);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.write(header.pack());
		dos.write(body);
		dos.writeChar(END_SIGN);
		return bos.toByteArray();
	}

	/** Reads one whole frame, header and content. */
	public static byte[] readFrame(DataInputStream in) throws IOException {
		byte[] head = new byte[Header.HEAD_LENGTH];
		in.readFully(head);
		// The content size is read as a big-endian int from header bytes 8 to 11.
		int size = ByteBuffer.wrap(head, 8, 4).getInt();
		byte[] frame = Arrays.copyOf(head, Header.HEAD_LENGTH + size);
		// readFully blocks until all size bytes have arrived, or throws EOFException if the stream
		// ends first.
		in.readFully(frame, Header.HEAD_LENGTH, size);
		return frame;
	}

	/**
	 * Six bytes in the default time zone: year - 2000, month 1-12, day, hour, minute, second (as
	 * UploadLocationResponse reads them).
	 */
	public static void writeDate(DataOutputStream dos, Date date) throws IOException {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Each field goes out as one byte, because write(int) keeps only the low eight bits, so
		// only years 2000 to 2255 fit.
		dos.write(cal.get(Calendar.YEAR) - 2000);
		dos.write(cal.get(Calendar.MONTH) + 1);
		dos.write(cal.get(Calendar.DAY_OF_MONTH));
		dos.write(cal.get(Calendar.HOUR_OF_DAY));
		dos.write(cal.get(Calendar.MINUTE));
		dos.write(cal.get(Calendar.SECOND));
	}

	public static Date readDate(DataInputStream dis) throws IOException {
		Calendar cal = Calendar.getInstance();
		// clear zeroes the milliseconds, which set does not touch, so equal bytes always give
		// equal Dates.
		cal.clear();
		cal.set(2000 + dis.readUnsignedByte(), dis.readUnsignedByte() - 1, dis.readUnsignedByte(),
				dis.readUnsignedByte(), dis.readUnsignedByte(), dis.readUnsignedByte());
		return cal.getTime();
	}
}
