/*
 * Looks up the WifiManager system service from the given context and requests its scan results in
 * the constructor; wifiList is not assigned there.
 */
package com.quavivio.app.family.protocol;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiUtil {
    List<ScanResult> wifiList;
    WifiManager mainWifi;
    private Context contenx;

    public WifiUtil(Context contenx) {
        this.contenx = contenx;
        mainWifi = (WifiManager) contenx.getSystemService(Context.WIFI_SERVICE);
        mainWifi.getScanResults();
    }

}
