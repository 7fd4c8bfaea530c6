/*
 * Opens the system package installer for the file at APK_PATH as soon as the screen starts, and
 * again each time the progress view is tapped, so a cancelled install can be retried.
 */
package com.quavivio.app.family.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;

import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.R;

import java.io.File;

/**
 * Opened by the service once the new version is downloaded and checked: it hands the file to the
 * installer, and its button does so again.
 */
public class UpgradeActivity extends ExActivity {
	/** Where FamilyAppService.downloadNewVersion saves the new version. */
	public static final String APK_PATH = Environment.getExternalStorageDirectory() + "/quavivio/family/apk/family.apk";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_upgrade);
		findViewById(R.id.loadingProgress).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				install();
			}
		});
		install();
	}

	private void install() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(APK_PATH)), "application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK starts the installer in its own task. The file must already exist
		// on external storage.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
