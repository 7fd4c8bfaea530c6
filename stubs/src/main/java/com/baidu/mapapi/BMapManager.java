// Stand-in for the Baidu map SDK's BMapManager: the engine handle the map, search and offline parts are given.
// There is no engine or key check here, so its lifecycle calls only answer success.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		// Always true, with no key check as the Baidu SDK makes.
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public void destroy() {
	}
}
