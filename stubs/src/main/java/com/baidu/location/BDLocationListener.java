// Stand-in for the Baidu location SDK's listener: LocationClient hands each fix to onReceiveLocation.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
