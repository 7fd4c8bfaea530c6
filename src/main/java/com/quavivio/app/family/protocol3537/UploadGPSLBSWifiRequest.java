/*
 * Location upload for protocol 176. It appends scanned access points and a few position fields
 * after the GPS and LBS blocks.
 */
package com.quavivio.app.family.protocol3537;

import android.net.wifi.ScanResult;

import java.io.IOException;
import java.util.List;

/**
 * Content after the GPS and LBS blocks: the access-point count (1 byte; at most 255 are sent),
 * each a 6-byte BSSID and its level byte; then posType 1, accuracy 2 (m), locateType 1.
 */
public class UploadGPSLBSWifiRequest extends UploadGPSLBSRequest {
	public static class WifiData {
		public List<ScanResult> wifis;
	}

	public WifiData wifiData;
	public int posType;
	public int accuracy;
	public int locateType;

	public UploadGPSLBSWifiRequest() {
		super(176);
	}

	@Override
	protected void packBody() throws IOException {
		super.packBody();
		List<ScanResult> wifis = wifiData.wifis;
		// A null list sends 0, and 300 scans send only the first 255.
		int count = wifis == null ? 0 : Math.min(wifis.size(), 255);
		dos.write(count);
		for (int i = 0; i < count; i++) {
			// 00:11:22:33:44:55 becomes 0x001122334455, written as 0x0011 and then 0x22334455.
			long mac = Long.parseLong(wifis.get(i).BSSID.replace(":", ""), 16);
			dos.writeShort((int) (mac >>> 32));
			dos.writeInt((int) mac);
			// Levels are negative dBm, so -60 goes out as 0xC4.
			dos.write(wifis.get(i).level);
		}
		dos.write(posType);
		dos.writeChar(accuracy);
		dos.write(locateType);
	}
}
