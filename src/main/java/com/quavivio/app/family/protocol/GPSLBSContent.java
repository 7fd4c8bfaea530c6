/*
 * Packs one GPS and cell-location report into bytes: a version byte, the one-byte State, the
 * voltage and GSM level bytes, then the 16-byte GpsStatus block and the LBSData block. Each nested
 * type writes through the dos stream it inherits, takes the bytes from bos and calls close()
 * before returning them. The outer pack appends those arrays in that order. length() predicts the
 * total from the same layout, so state, gpsStatus and lbsData must all be set before pack or
 * length is called.
 */
package com.quavivio.app.family.protocol;

import android.telephony.NeighboringCellInfo;

import com.quavivio.app.family.util.ProtocolUtil;

import java.io.IOException;
import java.util.List;

public class GPSLBSContent extends BytePackage implements IContent {
	private int version = 0;
	private State state;
	private int voltageLevel;
	private int gsmLevel;
	private int ta;
	private GpsStatus gpsStatus;
	private LBSData lbsData;

	public static class LBSData extends BytePackage {
		private int cid = 0;
		private String imei = null;
		private int lac = 0;
		private int mcc = 0;
		private int mnc = 0;
		private List<NeighboringCellInfo> multiCell = null;
		private int rssi = 99;
		private int ta = 0;

		public int getCid() {
			return cid;
		}

		public void setCid(int cid) {
			this.cid = cid;
		}

		public String getImei() {
			return imei;
		}

		public void setImei(String imei) {
			this.imei = imei;
		}

		public int getLac() {
			return lac;
		}

		public void setLac(int lac) {
			this.lac = lac;
		}

		public int getMcc() {
			return mcc;
		}

		public void setMcc(int mcc) {
			this.mcc = mcc;
		}

		public int getMnc() {
			return mnc;
		}

		public void setMnc(int mnc) {
			this.mnc = mnc;
		}

		public List<NeighboringCellInfo> getMultiCell() {
			return multiCell;
		}

		public void setMultiCell(List<NeighboringCellInfo> multiCell) {
			this.multiCell = multiCell;
		}

		@Override
		public int length() {
			// The 11 bytes are ta 1, mcc 2, mnc 1, lac 2, cid 3, rssi 1 and the neighbour count 1;
			// each neighbour adds lac 2, cid 3 and rssi 1, so two neighbours give 23.
			return (multiCell == null || multiCell.size() == 0) ? 11
					: 11 + multiCell.size() * 6;
		}

		public byte[] pack() throws IOException {
			// write(int) keeps only the low 8 bits and writeChar only the low 16, big-endian, so
			// larger values are truncated.
			dos.write(ta);
			dos.writeChar(mcc);
			dos.write(mnc);
			dos.writeChar(lac);
			byte[] buf = ProtocolUtil.intTo4Byte(cid);
			dos.write(buf, 1, 3); // CID 3 bytes
			dos.write(rssi);
			if (multiCell == null || multiCell.size() == 0) {
				dos.write(0);
			} else {
				dos.write(multiCell.size());
				for (NeighboringCellInfo cell : multiCell) {
					dos.writeChar(cell.getLac());
					buf = ProtocolUtil.intTo4Byte(cell.getCid());
					dos.write(buf, 1, 3);
					dos.write(cell.getRssi());
				}
			}
			buf = bos.toByteArray();
			close();
			return buf;
		}

		public int getRssi() {
			return rssi;
		}

		public void setRssi(int rssi) {
			this.rssi = rssi;
		}

		public int getTa() {
			return ta;
		}

		public void setTa(int ta) {
			this.ta = ta;
		}
	}

	/**
	 * Fixed 16-byte GPS block: seconds 4, satellites 1, latitude 4, longitude 4, speed 1 and a
	 * two-byte direction word carrying flag bits.
	 */
	public static class GpsStatus extends BytePackage {
		private static final int GPS_STATUS_BYTE_LENGTH = 16;
		public int date;
		public int satellites;
		public int latitude;
		public int longitude;
		public int speed;
		public int direction;
		public boolean isGPSFix;
		public boolean isRealtime;

		public byte[] pack() throws IOException {
			dos.writeInt(date / 1000); // 需要是秒
			dos.write(satellites);
			// Coordinates are written as magnitudes in 1/500-second units, and the sign moves into
			// the flag word; latitude 30 packs as 30 * 3600 * 500 = 54,000,000.
			dos.writeInt(Math.abs(latitude) * 60 * 60 * 500);
			dos.writeInt(Math.abs(longitude) * 60 * 60 * 500);
			// Integer math multiplies by 3600 and then divides by 1000, and the result is cut to
			// one byte: speed 10 gives 36.
			dos.write(speed * 3600 / 1000);
			// The flags use bits 10 to 13, so direction must stay below 0x400 to keep clear of
			// them; direction 90 with a fix, realtime data, non-negative longitude and positive
			// latitude gives 0x345A.
			int temp = direction;
			if (isGPSFix)
				temp |= 0x1000;
			if (isRealtime)
				temp |= 0x2000;
			if (longitude < 0)
				temp |= 0x0800;
			if (latitude > 0)
				temp |= 0x0400;
			dos.writeChar(temp);
			byte[] buf = bos.toByteArray();
			close();
			return buf;
		}

		@Override
		public int length() {
			return GPS_STATUS_BYTE_LENGTH;
		}
	}

	/**
	 * Level constants run 0 to 4 for GSM signal and 0 to 6 for battery, and each fits in one byte.
	 */
	public static final int GSM_STRONG_SIGNAL = 4;
	public static final int GSM_FINE_SIGNAL = 3;
	public static final int GSM_LOW_SIGNAL = 2;
	public static final int GSM_VERY_LOW_SIGNAL = 1;
	public static final int GSM_NO_SIGNAL = 0;
	public static final int BATTERY_FULL = 6;
	public static final int BATTERY_HIGH = 5;
	public static final int BATTERY_NORMAL = 4;
	public static final int BATTERY_LOW = 3;
	public static final int BATTERY_LOW_ALARM = 2;
	public static final int BATTERY_LOW_NO_SMS_TEL = 1;
	public static final int BATTERY_VERY_LOW = 0;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public int getVoltageLevel() {
		return voltageLevel;
	}

	public void setVoltageLevel(int voltageLevel) {
		this.voltageLevel = voltageLevel;
	}

	public int getGsmLevel() {
		return gsmLevel;
	}

	public void setGsmLevel(int gsmLevel) {
		this.gsmLevel = gsmLevel;
	}

	public int getTa() {
		return ta;
	}

	public void setTa(int ta) {
		this.ta = ta;
	}

	public GpsStatus getGpsStatus() {
		return gpsStatus;
	}

	public void setGpsStatus(GpsStatus gpsStatus) {
		this.gpsStatus = gpsStatus;
	}

	public LBSData getLbsData() {
		return lbsData;
	}

	public void setLbsData(LBSData lbsData) {
		this.lbsData = lbsData;
	}

	@Override
	public int length() {
		// Four single bytes for version, state, voltage and GSM level come before the nested
		// blocks; a null gpsStatus or lbsData throws NullPointerException here.
		return 1 + 1 + 1 + 1 + gpsStatus.length() + lbsData.length();
	}

	public byte[] pack() throws IOException {
		dos.write(version);
		// State.pack returns exactly one byte, which matches the 1 counted for it in length().
		dos.write(state.pack());
		dos.write(voltageLevel);
		dos.write(gsmLevel);
		dos.write(gpsStatus.pack());
		dos.write(lbsData.pack());
		byte[] buf = bos.toByteArray();
		close();
		return buf;
	}
}
