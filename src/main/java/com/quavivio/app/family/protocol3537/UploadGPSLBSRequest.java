/*
 * Base for location uploads. packBody writes the GPS fields and then the cell data, after the uid
 * that Request writes first. Subclasses append more after calling super.
 */
package com.quavivio.app.family.protocol3537;

import android.telephony.NeighboringCellInfo;

import com.quavivio.app.family.protocol.GPSLBSContent;
import com.quavivio.app.family.util.ProtocolUtil;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Content after the uid: the GPS block (six date bytes, satellites 1, |latitude| and |longitude|
 * x 1 800 000 in 4 bytes each, speed km/h 1, direction with flags 2), then the LBS block as
 * GPSLBSContent.LBSData packs it.
 */
public abstract class UploadGPSLBSRequest extends Request {
	/**
	 * Plain cell data set by the caller, copied field by field into GPSLBSContent.LBSData when
	 * packing.
	 */
	public static class LBSData {
		public int cid;
		public int lac;
		public int mcc;
		public int mnc;
		public int rssi;
		public int ta;
		public List<NeighboringCellInfo> multiCell;
	}

	public Date datetime;
	public int direction;
	public int gpsCount;
	public boolean isGPSFix;
	public boolean isRealtime;
	public double latitude;
	public double longitude;
	public float speed;
	public LBSData lbsData;

	protected UploadGPSLBSRequest(int protocolNo) {
		super(protocolNo);
	}

	@Override
	protected void packBody() throws IOException {
		ProtocolUtil.writeDate(dos, datetime);
		dos.write(gpsCount);
		// Only the magnitude is sent: latitude 22.5 becomes 40 500 000. The sign travels in the
		// flag bits written below.
		dos.writeInt((int) Math.round(Math.abs(latitude) * 1800000));
		dos.writeInt((int) Math.round(Math.abs(longitude) * 1800000));
		// Speed is truncated, so 45.9 becomes 45, and only its low byte is kept.
		dos.write((int) speed);
		// The flags of GPSLBSContent.GpsStatus: 0x1000 fixed, 0x2000 realtime, 0x0800 west, 0x0400 north.
		int temp = direction;
		// direction must stay below 0x0400 to keep clear of the flags, and 0 to 360 fits. A
		// heading of 90 that is fixed and north gives 0x145A.
		if (isGPSFix)
			temp |= 0x1000;
		if (isRealtime)
			temp |= 0x2000;
		if (longitude < 0)
			temp |= 0x0800;
		// A latitude of exactly 0 leaves the north bit clear.
		if (latitude > 0)
			temp |= 0x0400;
		dos.writeChar(temp);
		// lbsData must be set before pack().
		GPSLBSContent.LBSData lbs = new GPSLBSContent.LBSData();
		lbs.setTa(lbsData.ta);
		lbs.setMcc(lbsData.mcc);
		lbs.setMnc(lbsData.mnc);
		lbs.setLac(lbsData.lac);
		lbs.setCid(lbsData.cid);
		lbs.setRssi(lbsData.rssi);
		lbs.setMultiCell(lbsData.multiCell);
		dos.write(lbs.pack());
	}
}
