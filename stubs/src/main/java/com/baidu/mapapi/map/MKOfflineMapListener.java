// Stand-in for the Baidu map SDK's MKOfflineMapListener: type 0 reports download progress, state being the city id.
package com.baidu.mapapi.map;

public interface MKOfflineMapListener {
	void onGetOfflineMapState(int type, int state);
}
