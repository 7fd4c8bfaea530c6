/*
 * Base activity that reports each screen's resume and pause to the Umeng analytics agent, so
 * subclasses that override these must call through to super.
 */
package com.quavivio.app.family;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's screens. It adds no content, so subclasses may still request window
 * features after super.onCreate.
 */
public class ExActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
