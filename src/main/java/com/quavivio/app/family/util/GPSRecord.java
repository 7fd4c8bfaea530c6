/*
 * Writes GPS fixes to a binary log file. A constructor opens or creates the file, writeGPS appends
 * one fixed-size record per Location and flushes it, and close releases both streams. All calls
 * share those streams, so records are written in call order and close must come last.
 */
package com.quavivio.app.family.util;

import android.location.Location;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GPSRecord {

	private DataOutputStream dos;
	private FileOutputStream fos;
	private static final String TAG = "GPSRecord";

	public GPSRecord(final String pathName) {
		this(pathName, null);
	}

	/**
	 * The file path is pathName + fileName joined as plain strings, so pathName must end with a
	 * separator. The default name is the current local time, for example gps_20150102030405.log.
	 * Any existing file is truncated. If opening fails, the error is only logged and dos stays
	 * null.
	 */
	public GPSRecord(final String pathName, String fileName) {
		if (fileName == null) {
			SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmss");
			Date currentTime = new Date();
			fileName = "gps_" + formater.format(currentTime) + ".log";
		}
		try {
			File path = new File(pathName);
			File file = new File(pathName + fileName);
			if (!path.exists()) {
				Log.d(TAG, path.getAbsolutePath() + "不存在");
				path.mkdirs();
			}
			if (!file.exists()) {
				Log.d(TAG, file.getName() + "不存在");
				boolean isCreated = file.createNewFile();
				Log.d(TAG, file.getName() + "is create == " + isCreated);
			}
			fos = new FileOutputStream(file);
			dos = new DataOutputStream(fos);
		} catch (FileNotFoundException e) {
			Log.d(TAG, e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.d(TAG, e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Each record is 14 bytes: six bytes for year minus 2000, month 1–12, day, hour, minute and
	 * second, then two big-endian ints. Example: latitude -31.5 becomes 31.5 × 60 × 30000 =
	 * 56,700,000. The sign is dropped by abs, so the hemisphere is not stored. The largest value,
	 * 180 × 1,800,000 = 324,000,000, fits in an int. Any exception is logged, not thrown.
	 */
	public void writeGPS(Location location) {
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(location.getTime()));
			dos.writeByte(cal.get(Calendar.YEAR) - 2000);
			dos.writeByte(cal.get(Calendar.MONTH) + 1);
			dos.writeByte(cal.get(Calendar.DAY_OF_MONTH));
			dos.writeByte(cal.get(Calendar.HOUR_OF_DAY));
			dos.writeByte(cal.get(Calendar.MINUTE));
			dos.writeByte(cal.get(Calendar.SECOND));

			dos.writeInt((int) (Math.abs(location.getLatitude()) * 60 * 30000));// latitude
			dos.writeInt((int) (Math.abs(location.getLongitude()) * 60 * 30000));// longitude
			dos.flush();
			Log.d(TAG, "write a recode successfully!");
		} catch (Exception e) {
			Log.d(TAG, "write a recode error!" + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Each stream is closed in its own try, so a failure on the first does not skip the second.
	 */
	public void close() {
		try {
			if(dos != null){
				dos.flush();
				dos.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			if(fos != null){
				fos.flush();
				fos.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
