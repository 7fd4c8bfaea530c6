/*
 * Decodes a location upload reply by reading from the inherited stream dis: a six-byte timestamp,
 * one flag byte, two 32-bit coordinates and a two-byte end sign. Any read failure is printed and
 * swallowed, so the fields already read keep their values and the rest stay at defaults.
 * closeStream runs in every case.
 */
package com.quavivio.app.family.protocol3537;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class UploadLocationResponse extends Response {
	private static final String TAG = "UploadLocationResponse";
	
	/**
	 * 数据上传时间
	 */
	public Date fixtime;
	/**
	 * 是否有GPS定位
	 */
	public boolean isGPSFix;
	/**
	 * 是否有LBS数据
	 */
	public boolean isLBSFix;
	/**
	 * 北纬还是南纬,if true:north,false:south
	 */
	public boolean isNorthLatitude;
	/**
	 * 东经还是西经,if true: east, false: west
	 */
	public boolean isEastLongitude;
	/**
	 * 经度
	 */
	public double longitude;
	/**
	 * 纬度
	 */
	public double latitude;
	
	public UploadLocationResponse (byte[] data) {
		super(data);
		try {
			// The year is one unsigned byte offset from 2000, so 0..255 maps to 2000..2255; a byte
			// of 16 gives 2016.
			int year = 2000 + dis.readUnsignedByte();
			int month = dis.readUnsignedByte();
			int day = dis.readUnsignedByte();
			int hour = dis.readUnsignedByte();
			int min = dis.readUnsignedByte();
			int sec = dis.readUnsignedByte();
			Log.d(TAG, year + "/" + month + "/" + day + " " + hour + ":" + min + ":" + sec);
			Calendar cal = Calendar.getInstance();
			// Calendar months are zero-based, so wire month 1 becomes 0. Milliseconds keep the
			// value from getInstance because set does not clear them.
			cal.set(year, month - 1, day, hour, min, sec);
			fixtime = cal.getTime();
			
			// Only the low four bits are tested: bit 0 is GPS, bit 1 is LBS, bit 2 is north and
			// bit 3 is east. For example, 0x0D sets GPS, north and east but not LBS.
			int info = dis.readByte();
			if ((info & 0x01) == 0x01)
				isGPSFix = true;
			if ((info & 0x02) == 0x02)
				isLBSFix = true;
			if ((info & 0x04) == 0x04)
				isNorthLatitude = true;
			if ((info & 0x08) == 0x08)
				isEastLongitude = true;
			
			// The ints are in units of 1/1800000 degree, so 203400000 / 1800000.0 gives 113.0.
			longitude = dis.readInt()/1800000.0;
			latitude = dis.readInt()/1800000.0;
			
			endSign = dis.readChar();
			debug();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStream();
		}
	}
	
	@Override
	public void debug() {
		if (debug) {
			Log.d(TAG, "--------------- upload location response debug start--------------------");
			Log.d(TAG, "protocolNo:" + protocolNo);
			Log.d(TAG, "fixtime:" + fixtime.toLocaleString());
			Log.d(TAG, "isGPSFix:"+isGPSFix);
			Log.d(TAG, "isLBSFix:"+isLBSFix);
			Log.d(TAG, "isNorthLatitude:" + isNorthLatitude);
			Log.d(TAG, "isEastLongitude:" + isEastLongitude);
			Log.d(TAG, "longitude:" + longitude);
			Log.d(TAG, "latitude:" + latitude);
			Log.d(TAG, "----------------  upload location response debug end --------------------");
		}
	}
}
