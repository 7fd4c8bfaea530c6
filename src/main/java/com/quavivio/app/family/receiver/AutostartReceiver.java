/*
 * On a boot-completed broadcast, reads the last user id from the "Preference" store. It starts
 * FamilyAppService only when that user's own preference file has background_switch set.
 */
package com.quavivio.app.family.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quavivio.app.family.service.FamilyAppService;
import com.quavivio.app.family.util.CommonUtil;

/**
 * 开机自启动FamilyAppService
 * 
 */
public class AutostartReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals("android.intent.action.BOOT_COMPLETED")){
			SharedPreferences setting = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
			final String userid = setting.getString("last_user_id", "");
			// A missing or empty id skips the start, because no per-user store can then be chosen.
			if(!CommonUtil.isEmptyString(userid)){
				SharedPreferences usersetting = context.getSharedPreferences(userid, Context.MODE_PRIVATE);
				// The default is false, so the service stays off until the switch is stored as
				// true.
				boolean on = usersetting.getBoolean("background_switch", false);
				if (on) {
					Intent in = new Intent(context, FamilyAppService.class);
					context.startService(in);
				}
			}
		}
	}
}
