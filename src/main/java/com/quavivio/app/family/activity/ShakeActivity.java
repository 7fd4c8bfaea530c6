/*
 * Shows the result of a shake or a family-member search and lets the user send an add-member
 * request. A ServiceAdapter is bound on creation. When the service is ready and the screen is not
 * in search mode, the current location is sent after a two-second delay, and a reply of request
 * type 1035 fills searchUser and the prompt. In search mode the user comes from the intent extra
 * "DATA" instead, and no shake is sent. Tapping the first button with a user sends an add request,
 * whose 1008 reply shows a toast and closes the screen on success.
 */
package com.quavivio.app.family.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.parse.JSONResponse;
import com.quavivio.app.family.parse.UserListJSONResponse;
import com.quavivio.app.family.service.ServiceAdapter;

import java.util.ArrayList;

/**
 * 摇一摇控件
 */
public class ShakeActivity extends ExActivity implements
		ServiceAdapter.ServiceAdapterCallback, View.OnClickListener {
	private static final String TAG = "ShakeActivity";
	private ServiceAdapter mServiceAdapter;

	private TextView text1;
	private Button button1;
	private Button button2;
	private ProgressBar progress;
	/**
	 * True when the intent carries "TYPE_SEARCH"; serviceReady then sends no shake.
	 */
	private boolean isTypeSearch;
	/**
	 * Candidate user, taken from the intent or from the first entry of a 1035 reply; cleared after
	 * an add request, so a later tap on button_1 finishes instead.
	 */
	private User searchUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shake);

		text1 = (TextView) findViewById(R.id.text1);
		button1 = (Button) findViewById(R.id.button_1);
		button2 = (Button) findViewById(R.id.button_2);
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);

		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();

		searchUser = (User) getIntent().getSerializableExtra("DATA");
		isTypeSearch = getIntent().getBooleanExtra("TYPE_SEARCH", false);

		// No shake request follows in search mode, so the progress bar is hidden at once.
		if (isTypeSearch) {
			progress.setVisibility(View.GONE);
			if (searchUser != null) {
				// With more than one family member the text invites the found user in; with one or
				// none it asks whether to join their family.
				if (FamilyApp.familyMember.size() > 1) {
					text1.setText("邀请\"" + searchUser.userName + "\"加入您的家庭吗?");
				} else {
					text1.setText("您要加入\"" + searchUser.userName + "\"的家庭吗?");
				}
				button1.setVisibility(View.VISIBLE);
				button2.setVisibility(View.VISIBLE);
			} else {
				text1.setText("很抱歉没有找到家人，请输入家人ID或再次摇一摇手机");
				button1.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void callback(int handleType, Result result) {
		try {
			if (result != null) {
				// An arg2 of -1 is treated as a network failure: only the spinner is hidden, and
				// the buttons stay as they were.
				if (result.arg2 == -1) {
					Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
					progress.setVisibility(View.GONE);
				} else {
					switch (result.requestType) {
					// The break inside the success path leaves the switch, so the not-found text
					// below is reached only when obj is missing, the reply is unsuccessful, or the
					// list is empty or null.
					case 1035:
						if (result != null && result.obj != null) {
							UserListJSONResponse resp = (UserListJSONResponse) result.obj;
							if (resp.success) {
								ArrayList<User> list = (ArrayList<User>) resp.data;
								if (list != null && list.size() > 0) {
									searchUser = list.get(0);

									if (FamilyApp.familyMember.size() > 1) {
										text1.setText("\"" + searchUser.userName
												+ "\"想要加入您的家庭");
									} else {
										text1.setText("您可以加入\"" + searchUser.userName
												+ "\"的家庭里");
									}
									button1.setVisibility(View.VISIBLE);
									button2.setVisibility(View.VISIBLE);
									progress.setVisibility(View.GONE);
									break;
								}
							}
						}
						text1.setText("很抱歉没有找到家人，请输入家人ID或再次摇一摇手机");
						button1.setVisibility(View.VISIBLE);
						button2.setVisibility(View.GONE);
						progress.setVisibility(View.GONE);

						break;
					// On failure the screen stays open with resp.msg shown, but searchUser was
					// already cleared, so button_1 now just closes the screen.
					case 1008:
						if (result != null && result.obj != null) {
							JSONResponse resp = (JSONResponse) result.obj;
							if (resp.success) {
								try {
									Toast.makeText(this, "已发送添加家人请求!",
											Toast.LENGTH_SHORT).show();
									finish();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								Toast.makeText(this, "添加家人失败:" + resp.msg,
										Toast.LENGTH_SHORT).show();
							}
						}
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		mServiceAdapter.doUnbindService();
		super.onDestroy();
	}

	@Override
	public void serviceReady() {
		Log.d(TAG, "service is ready!");

		// The location is read again inside run, after the 2000 ms delay, and is sent with an
		// empty first argument.
		if (!isTypeSearch) {
			if (FamilyApp.currentLocation != null) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mServiceAdapter.shake("", FamilyApp.currentLocation.getLatitude(),
								FamilyApp.currentLocation.getLongitude());
					}
				}, 2000);
			} else {
				// Without a location both buttons are shown; since no user is set, either one
				// closes the screen.
				text1.setText("无法获取你的位置信息\n" + "请到手机系统的[设置]中打开定位服务，并允许关爱家人使用定位服务");
				button1.setVisibility(View.VISIBLE);
				button2.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_1) {
			if (searchUser != null) {
				mServiceAdapter.addFamilyMember(searchUser.id);
				searchUser = null;
			} else {
				finish();
			}
		} else if (id == R.id.button_2) {
			finish();
		}
	}
}
