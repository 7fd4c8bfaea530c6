// Stand-in for the Umeng update SDK's listener; status 0 means an update is available.
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
