/*
 * Shows a dialog describing a newer app version, read from the VersionUpdatesJSONResponse intent
 * extra "resp", and on confirm asks the bound service to download it. The activity sets no content
 * view of its own: the inflated layout goes into an AlertDialog, and each dialog choice or cancel
 * finishes the activity with no transition animation. The service is used only for isServiceReady
 * and downloadNewVersion, and it is unbound in onDestroy.
 */
package com.quavivio.app.family.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.parse.VersionUpdatesJSONResponse;
import com.quavivio.app.family.service.ServiceAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback {

	private TextView versionTv;
	private TextView timeTv;
	private TextView descriptionTv;
	private ServiceAdapter mServiceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();

		final VersionUpdatesJSONResponse resp = (VersionUpdatesJSONResponse) getIntent()
				.getSerializableExtra("resp");

		// Inflated with no parent because the view is handed to the dialog through setView rather
		// than to the activity window.
		View view = getLayoutInflater().inflate(R.layout.activity_update, null);
		versionTv = (TextView) view.findViewById(R.id.versionTv);
		timeTv = (TextView) view.findViewById(R.id.timeTv);
		descriptionTv = (TextView) view.findViewById(R.id.descriptionTv);
		if (resp != null) {
			versionTv.setText("名称：" + "手机在线" + " " + resp.latest_version);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
			timeTv.setText("更新时间：" + sdf.format(new Date(resp.latest_time)));
			descriptionTv.setText("版本描述：" + resp.description);
		}
		AlertDialog dialog = new AlertDialog.Builder(UpdateActivity.this)
				.setTitle("发现新版本，是否要升级？")
				.setView(view)
				.setPositiveButton("升级", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Until the service is bound, tapping upgrade downloads nothing; the button
						// still closes the dialog, so the screen closes with it.
						if (mServiceAdapter.isServiceReady()) {
							dialog.dismiss();
							// Without "resp" there is no file to fetch.
							if (resp != null)
								mServiceAdapter.downloadNewVersion(resp.download_url);
							finish();
							// Passing zero for both animations suppresses the exit transition
							// after finish.
							overridePendingTransition(0, 0);
						} else {
							finish();
							overridePendingTransition(0, 0);
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
						overridePendingTransition(0, 0);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					// Back press or other cancellation also closes the screen, so the activity is
					// not left open without its dialog.
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						finish();
						overridePendingTransition(0, 0);
					}
				}).create();
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		super.onDestroy();
	}

	/**
	 * Service replies, including any result of the download request, are ignored here.
	 */
	@Override
	public void callback(int indexId, Result result) {

	}

	@Override
	public void serviceReady() {

	}

}
