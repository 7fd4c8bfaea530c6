/*
 * Reuses the parent edit screen: it places a prepared fence in the intent before the parent's
 * onCreate runs, then overrides only the submit step and the handling of the create reply.
 */
package com.quavivio.app.family.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.bean.Fence;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.parse.FenceJSONResponse;
import com.quavivio.app.family.util.LatLonUtil;

/**
 * Creates a fence on ModifyFenceActivity's screen: it starts from a new fence at the user's
 * position with the default radius, sends createFence (1027), and on success adds the fence to
 * FamilyApp.fenceList before returning RESULT_OK.
 */
public class AddFenceActivity extends ModifyFenceActivity {
	private static final String TAG = AddFenceActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Fence fence = new Fence();
		fence.radius = 500;
		if (FamilyApp.currentLocation != null) {
			GeoPoint gp = LatLonUtil.fromBaiduToWgs84Maybe(LatLonUtil.fromLatLngToGeoPoint(
					FamilyApp.currentLocation.getLatitude(), FamilyApp.currentLocation.getLongitude()));
			// The converted point is in integer microdegrees, so dividing by 1e6 gives degrees:
			// 31230000 becomes 31.23. Without a current location the fence keeps its default
			// coordinates.
			fence.lat = gp.getLatitudeE6() / 1e6;
			fence.lng = gp.getLongitudeE6() / 1e6;
		}
		// The extra is placed before super.onCreate runs, so the parent's setup finds this fence
		// under "FENCE".
		getIntent().putExtra("FENCE", fence);
		super.onCreate(savedInstanceState);
		titelText.setText("添加");
	}

	@Override
	void submit() {
		mServiceAdapter.createFence("", fenceName.getText().toString(), lat, lng, radius);
	}

	@Override
	public void callback(int messageId, Result result) {
		// A null result, a failure flagged by arg2 == -1, or a reply to any other request goes to
		// the parent's handling unchanged.
		if (result == null || result.arg2 == -1 || result.requestType != 1027) {
			super.callback(messageId, result);
			return;
		}
		try {
			FenceJSONResponse resp = (FenceJSONResponse) result.obj;
			if (resp != null && resp.success) {
				Toast.makeText(this, "添加安全区域成功！", Toast.LENGTH_SHORT).show();
				FamilyApp.fenceList.add((Fence) resp.data);
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(this, "添加安全区域失败:" + (resp == null ? "" : resp.msg), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Log.e(TAG, "on callback()", e);
		}
	}
}
