/*
 * Shows one family member's profile, taken as a User from the intent extra, and starts edits,
 * head-image changes, tracking and removal from it. onCreate fills the views from that User,
 * measures the distance to the app's current location, and resolves the address from the shared
 * address cache or by a reverse geocode through MKSearch. It also binds a ServiceAdapter, whose
 * callback handles the removal reply. Edits come back through onActivityResult, which copies the
 * changed fields into user, into FamilyApp.me when it is the viewer, and into the matching
 * FamilyApp.familyMember entry, then sets isChanged so that leaving reports RESULT_OK. A new head
 * image goes from camera or gallery through a crop into one fixed file, then to a thumbnail
 * preview and an UploadHeadTask that updates the shared copies on success.
 */
package com.quavivio.app.family.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.parse.JSONResponse;
import com.quavivio.app.family.parse.UploadHeadJSONResponse;
import com.quavivio.app.family.service.FamilyAPIClient;
import com.quavivio.app.family.service.ServiceAdapter;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.ImageFetcher;
import com.quavivio.app.family.util.ImageUtil;
import com.quavivio.app.family.util.LatLonUtil;
import com.quavivio.app.family.util.TimeUtil;
import com.quavivio.app.family.widget.HeadImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Profile screen for one family member, passed in through the "com.quavivio.app.family.CLICKED_USER"
 * extra. It shows name, id, phone, address, distance and head image, and lets the viewer edit
 * details, change the head image, track the member or remove them.
 */
public class ProfileActivity extends ExActivity implements View.OnClickListener, ServiceAdapter.ServiceAdapterCallback {
	protected static final String TAG = "ProfileActivity";
	private TextView nameField, uidField, phoneField, addressField, lastTimeField;
	private HeadImageView photoField;
	private Button trackBtn, backBtn, editBtn;
	private TextView titleField;
	private View userHeadView;
	private User user;
	private Dialog dialog;
	private ServiceAdapter mServiceAdapter;
	/**
	 * Set by each successful edit, removal or upload, and read by the back button and
	 * onBackPressed.
	 */
	private boolean isChanged;// 是否有改动，返回时据此设置结果

	/**
	 * Request codes for the image steps and the nickname. The other requests use the literal codes
	 * 1010, 1014 and 1016, which must not collide with these values 0 to 3.
	 */
	private static final int ACTION_IMAGE_CAPTURE = 0, ACTION_CROP_PICTURE = 1, CROP_PICTURE_FROM_ALBUM = 2,
			ACTION_MODIFY_NICKNAME = 3;
	/**
	 * Crop settings shared by the gallery crop and the camera crop: a 1:1 box written out at 480
	 * by 480 pixels.
	 */
	private static final int[] ASPECT_XY = { 1, 1 };
	private static final int[] OUTPUT_XY = { 480, 480 };
	/**
	 * mUri and filePath name the same upload file and are set together whenever a source is
	 * chosen. The crop intents write into it, and the result handlers read it back.
	 */
	private Uri mUri;
	private String mCurrentPhotoPath;
	private UploadHeadTask uploadTask;
	private String filePath;
	private File tempFile;
	private TextView distanceField;
	private Button quitBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_profile);
		// mSearch must exist before the reverse geocode further down in onCreate uses it.
		initSearch();
		// The CLICKED_USER extra is required, because initLayout and the lines below read user.id
		// straight away.
		user = (User) getIntent().getSerializableExtra("com.quavivio.app.family.CLICKED_USER");
		initLayout();
		if (!CommonUtil.isEmptyString(user.qun_remark)) {
			titleField.setText(user.qun_remark);
			nameField.setText(user.qun_remark);
		} else {
			titleField.setText(user.userName);
			nameField.setText(user.userName);
		}
		// On the viewer's own profile, the distance and the last location time are not shown.
		if (FamilyApp.me.id.equals(user.id)) {
			distanceField.setVisibility(View.GONE);
			lastTimeField.setText("");// 自己的话就不显示最后登录时间了
		} else {
			lastTimeField.setText(TimeUtil.getRelativeTime2(user.location_time));
		}
		phoneField.setText(user.qun_phone_num);
		uidField.setText(user.id);
		// Distance is shown only when both the member's fix and the app's current location exist,
		// and a zero lat or lng counts as no fix. The member's WGS-84 point is first converted to
		// Baidu coordinates to match the current location.
		if (user.lat != 0 && user.lng != 0 && FamilyApp.currentLocation != null) {
			GeoPoint g1 = new GeoPoint((int) (user.lat * 1E6), (int) (user.lng * 1E6));
			GeoPoint g2 = new GeoPoint((int) (FamilyApp.currentLocation.getLatitude() * 1E6),
					(int) (FamilyApp.currentLocation.getLongitude() * 1E6));
			float dis = (float) LatLonUtil.getDistance(LatLonUtil.fromWgs84ToBaidu(g1), g2);
			// Over 1000 m the distance shows as kilometres with two decimals, so 2345.6 gives
			// 2.35. Otherwise it shows as whole metres, so 999.6 gives 1000.
			if (dis > 1000) {
				distanceField.setText(String.format("距离%1$.2f公里 ", dis / 1000));
			} else {
				distanceField.setText(String.format("距离%1$.0f米 ", dis));
			}
		}
		// Each fetched head image goes through ImageUtil.toRoundCorner with 8 before display. A
		// null or recycled source yields null.
		ImageFetcher mImageFetcher = new ImageFetcher(this) {
			@Override
			public Bitmap processBitmap(Bitmap src) {
				if (src != null && !src.isRecycled()) {
					return ImageUtil.toRoundCorner(src, 8);
				}
				return null;
			}
		};
		mImageFetcher.setLoadingImage(R.drawable.explore_photo_placeholder);
		mImageFetcher.setImageCache(FamilyApp.imageCache);
		photoField.setFetcher(mImageFetcher);
		// The URL is uHead + "_80x80.jpg". A null uHead gives "null_80x80.jpg".
		String url = user.uHead + "_" + "80x80" + ".jpg";
		photoField.loadImage(url);
		GeoPoint pt = new GeoPoint((int) (user.lat * 1E6), (int) (user.lng * 1E6));
		// A member's point is WGS-84; the own point comes from the own fix, already in Baidu coordinates.
		if (!FamilyApp.me.id.equals(user.id)) {
			pt = LatLonUtil.fromWgs84ToBaidu(pt);
		}
		// The address cache key is the Baidu lat E6 and lng E6, each with its last two digits
		// dropped. For example, 39915123 and 116404456 give the key "399151,1164044".
		String location = pt.getLatitudeE6() / 100 + "," + pt.getLongitudeE6() / 100;
		String address = FamilyApp.addressCache.get(location);
		// A cached address takes precedence over user.address. The geocode below runs only when
		// neither exists, and its reply fills addressField later through onGetAddrResult.
		addressField.setText(address == null ? user.address : address);
		Log.v("", "user.address==>  " + user.address);
		Log.v("", "user.address==>address+++》   " + address);
		if (address == null && CommonUtil.isEmptyString(user.address)) {
			mSearch.reverseGeocode(pt);
			Log.v("", "user.address==>  进入 ");
		}
		Log.d(TAG, "fetch from baidu");
		// Binding is undone in onDestroy, and a removal is only sent once isServiceReady reports
		// true.
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
	}

	/**
	 * Created by initSearch, which runs before onCreate issues the reverse geocode.
	 */
	private MKSearch mSearch = null; // 搜索模块

	private void initSearch() {
		mSearch = new MKSearch();
		// Only onGetAddrResult acts; the other callbacks are empty, and this class issues only a
		// reverse geocode.
		mSearch.init(FamilyApp.mApp.getBMapMan(), new MKSearchListener() {

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {

			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1, int arg2) {

			}

			@Override
			public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {

			}

			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {

			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {

			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {

			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {

			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {

			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// On a nonzero error or a null result, the address already shown from the cache or
				// from user stays in place.
				if (error != 0 || res == null) {
					Log.d(TAG, "错误号:" + error);
				} else {
					Log.d(TAG, "onGetAddrResult" + res.geoPt.toString());
					addressField.setText(res.strAddr);
				}
			}
		});
	}

	private void initLayout() {
		nameField = (TextView) findViewById(R.id.nickname);
		uidField = (TextView) findViewById(R.id.uid);
		phoneField = (TextView) findViewById(R.id.phone);
		addressField = (TextView) findViewById(R.id.address);
		lastTimeField = (TextView) findViewById(R.id.lastTime);
		photoField = (HeadImageView) findViewById(R.id.photo);
		trackBtn = (Button) findViewById(R.id.track_button);
		backBtn = (Button) findViewById(R.id.back_button);
		editBtn = (Button) findViewById(R.id.edit_button);
		titleField = (TextView) findViewById(R.id.titleTv);
		distanceField = (TextView) findViewById(R.id.distance);
		trackBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		editBtn.setOnClickListener(this);
		// The edit button stays visible only on the viewer's own profile or for a family admin.
		if (!user.id.equals(FamilyApp.me.id) && !FamilyApp.me.qun_admin) {
			editBtn.setVisibility(View.GONE);
		}
		userHeadView = findViewById(R.id.userHeadView);
		userHeadView.setOnClickListener(this);

		quitBtn = (Button) findViewById(R.id.quit_button);
		quitBtn.setOnClickListener(this);
		quitBtn.setTextColor(Color.RED);
		// The same button leaves the family on the viewer's own profile and removes the member
		// otherwise. Both cases go through delFriend.
		if (FamilyApp.me.id.equals(user.id)) {
			quitBtn.setText("退出家庭");
		} else {
			quitBtn.setText("删除家人");
		}

	}

	@Override
	public void onClick(View v) {
		// Each editor is started for a result, and its request code tells onActivityResult which
		// fields came back: 1016 for the full editor, 1014 for the remark and 1010 for the phone.
		switch (v.getId()) {
		case R.id.quit_button:
			delFriend();
			break;
		case R.id.edit_button:
			Intent qunInfoIntent = new Intent(this, ModifyQunInfoActivity.class);
			qunInfoIntent.putExtra("com.quavivio.app.family.CLICKED_USER", user);
			startActivityForResult(qunInfoIntent, 1016);
			break;
		case R.id.userHeadView:
			changeHeadImg();
			break;
		case R.id.nickname:
			Intent i = new Intent(this, ModifyRemarkNameActivity.class);
			i.putExtra("com.quavivio.app.family.CLICKED_USER", user);
			startActivityForResult(i, 1014);
			break;
		case R.id.phone:
			Intent phoneIntent = new Intent(this, ModifyNicknameActivity.class);
			phoneIntent.putExtra("TYPE", 1);
			phoneIntent.putExtra("com.quavivio.app.family.CLICKED_USER", user);
			startActivityForResult(phoneIntent, 1010);
			break;
		case R.id.track_button:
			Intent trackIntent = new Intent(this, FollowMeActivity.class);
			trackIntent.putExtra("com.quavivio.app.family.USER_LOCATION", user);
			startActivity(trackIntent);
			break;
		case R.id.del_button:
			delFriend();
			break;
		case R.id.back_button:
			// Back reports RESULT_OK only after a change; otherwise the result stays unset.
			if (isChanged) {
				setResult(RESULT_OK);
			}
			finish();
			break;
		}
	}

	private void changeHeadImg() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("选择操作方式");
		dialog.setItems(new String[] { "拍照", "从相册中选取" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both choices need external storage, because the picture is written to a file on
				// it.
				if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					Toast.makeText(ProfileActivity.this, "sd卡不可用", Toast.LENGTH_SHORT).show();
				} else {
					// 创建照片的存储目录
					String picdir = Environment.getExternalStorageDirectory().getPath() + "/quavivio/upload";
					File fileDir = new File(picdir);
					if (!fileDir.exists()) {
						fileDir.mkdirs();
					}
					// Every choice reuses pic.jpg, so each new picture overwrites the previous
					// one.
					filePath = picdir + "/pic.jpg";
					mUri = Uri.parse("file://" + filePath);
					switch (which) {
					case 0:
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
						// The camera writes the full photo to mUri. The ACTION_IMAGE_CAPTURE
						// result then crops that same file.
						startActivityForResult(intent, ACTION_IMAGE_CAPTURE);
						break;
					case 1:
						// An earlier picture must not pass for a pick the gallery did not write.
						new File(filePath).delete();
						cropPictureFromAlbum(CROP_PICTURE_FROM_ALBUM, mUri);
						break;
					default:
						break;
					}
				}
			}
		});
		dialog.setNegativeButton("取消", null);
		dialog.create();
		dialog.show();
	}

	// 获取相册中图片
	public void cropPictureFromAlbum(int action, Uri uri) {
		// Asks a gallery app to pick and crop in one step: a 1:1 crop scaled to 480 by 480 and
		// written as JPEG to uri, not returned as data. The result handler therefore reads the
		// file, not a bitmap from the intent.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", ASPECT_XY[0]);
		intent.putExtra("aspectY", ASPECT_XY[1]);
		intent.putExtra("outputX", OUTPUT_XY[0]);
		intent.putExtra("outputY", OUTPUT_XY[1]);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, action);
	}

	private void delFriend() {
		final Dialog dialog;
		String title = null;
		if (FamilyApp.me.id.equals(user.id)) {
			title = "退出该家庭";
		} else {
			if (CommonUtil.isEmptyString(user.qun_remark)) {
				title = "删除家人[" + user.userName + "]吗？";
			} else {
				title = "删除家人[" + user.qun_remark + "]吗？";
			}
		}
		// The title names the member by remark if one is set, otherwise by user name. If the
		// service is not ready on confirm, nothing is sent and no toast appears.
		dialog = new AlertDialog.Builder(this).setTitle(title)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mServiceAdapter.isServiceReady() && FamilyApp.me != null) {
							Toast.makeText(ProfileActivity.this, "正在发送请求…", Toast.LENGTH_SHORT).show();
							mServiceAdapter.delFamilyMember(user.id);
						}
					}
				}).create();
		dialog.show();
	}

	/**
	 * Only requestType 1009 is handled. On success, the first familyMember entry with the same id
	 * is removed and the screen closes. A null response, as after a network error, falls into the
	 * else branch and shows the failure without a server message.
	 */
	@Override
	public void callback(int msgType, Result result) {
		if (result != null) {
			try {
				switch (result.requestType) {
				case 1009:
					JSONResponse m_res = (JSONResponse) result.obj;
					if (m_res != null && m_res.success) {
						isChanged = true;
						for (int i = 0; i < FamilyApp.familyMember.size(); i++) {
							if (FamilyApp.familyMember.get(i).id.equals(user.id)) {
								FamilyApp.familyMember.remove(i);
								break;
							}
						}
						Toast.makeText(this, "删除家人成功!", Toast.LENGTH_SHORT).show();
						isChanged = true;
						setResult(RESULT_OK);
						finish();
						trackBtn.setVisibility(View.GONE);
					} else {
						trackBtn.setVisibility(View.VISIBLE);
						Toast.makeText(this, "删除家人失败!" + (m_res == null ? "" : m_res.msg), Toast.LENGTH_SHORT).show();
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with doBindService in onCreate.
		mServiceAdapter.doUnbindService();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (isChanged) {
			setResult(RESULT_OK);
		}
		super.onBackPressed();
	}

	@Override
	public void serviceReady() {

	}

	private boolean isUserInfoChanged = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored. Each handled code reads data without a null check, and
		// most of them expect it to carry the edited User.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1014: {
				isChanged = true;
				// The editor returns its own User copy, so the remark is copied field by field
				// into user, into FamilyApp.me when it is the viewer, and into the matching family
				// entry. The viewer's copy is also saved as the last logged-in user.
				User u = (User) data.getSerializableExtra("com.quavivio.app.family.CLICKED_USER");
				user.qun_remark = u.qun_remark;
				if (u.id.equals(FamilyApp.me.id)) {
					FamilyApp.me.qun_remark = u.qun_remark;
					CommonUtil.saveLastLoginedUser(u, ProfileActivity.this);
				}
				for (int i = 0; i < FamilyApp.familyMember.size(); i++) {
					User temp = FamilyApp.familyMember.get(i);
					if (temp.id.equals(u.id)) {
						temp.qun_remark = u.qun_remark;
						// nameField is refreshed only when the member is found in familyMember.
						// Otherwise user holds the new remark but the view keeps the old name.
						nameField.setText(CommonUtil.getUserShowName(user));
						break;
					}
				}
			}
				break;
			case 1010: {
				isChanged = true;
				// Only TYPE 1, the phone number, is applied. Other types still set isChanged but
				// copy no field.
				final int modifyType = data.getIntExtra("TYPE", 0);// 1:手机号
				User u = (User) data.getSerializableExtra("com.quavivio.app.family.CLICKED_USER");
				switch (modifyType) {
				case 1:
					if (u.id.equals(FamilyApp.me.id)) {
						FamilyApp.me.qun_phone_num = u.qun_phone_num;
						CommonUtil.saveLastLoginedUser(u, ProfileActivity.this);
					}
					phoneField.setText(u.qun_phone_num);
					// 本地数据修改
					for (int i = 0; i < FamilyApp.familyMember.size(); i++) {
						User temp = FamilyApp.familyMember.get(i);
						if (temp.id.equals(u.id)) {
							temp.qun_phone_num = u.qun_phone_num;
							break;
						}
					}
					break;
				default:
					break;
				}
			}
				break;

			case ACTION_MODIFY_NICKNAME:
				String newNickName = data.getStringExtra("new_nick_name");
				titleField.setText(newNickName);
				nameField.setText(newNickName);
				isUserInfoChanged = true;
				break;
			// 通过摄像机拍照，然后再裁剪照片
			case ACTION_IMAGE_CAPTURE:
				// The camera photo is cropped into the same file, and the ACTION_CROP_PICTURE
				// result then previews and uploads it.
				cropImageUri(mUri, OUTPUT_XY[0], OUTPUT_XY[1], ACTION_CROP_PICTURE);
				break;
			// 相册中选择照片，然后进行裁剪
			case CROP_PICTURE_FROM_ALBUM:
				if (mUri != null) {
					try {
						// keepPick gets the result data and the upload file. The thumbnail and the
						// upload below both read that file through mUri and filePath.
						ImageUtil.keepPick(this, data, new File(filePath));
						// The 80 px thumbnail is only a preview; the full cropped file is
						// uploaded. If decoding fails, getThumbnail returns null and the scale
						// call throws. The catch then reports the failure and no upload starts,
						// which also happens when the view has zero size.
						Bitmap mBitmap = getThumbnail(mUri, 80);
						Bitmap nb = Bitmap.createScaledBitmap(mBitmap, photoField.getWidth(), photoField.getHeight(),
								true);
						mBitmap.recycle();
						photoField.setBackgroundDrawable(new BitmapDrawable(getResources(), nb));
						mCurrentPhotoPath = new File(filePath).getAbsolutePath();
						uploadTask = new UploadHeadTask();
						// Parameters are the path, the file name and the upload URL, read in that
						// order by doInBackground.
						uploadTask.execute(mCurrentPhotoPath, getFileName(mCurrentPhotoPath),
								"http://upload.example/v1/accounts/upload");
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, "头像上传失败", Toast.LENGTH_SHORT).show();
					}

				}
				break;
			case ACTION_CROP_PICTURE:
				if (mUri != null) {
					try {
						// Same preview and upload as the gallery branch, here for the camera crop.
						Bitmap mBitmap = getThumbnail(mUri, 80);
						Bitmap nb = Bitmap.createScaledBitmap(mBitmap, photoField.getWidth(), photoField.getHeight(),
								true);
						mBitmap.recycle();
						photoField.setBackgroundDrawable(new BitmapDrawable(getResources(), nb));
						mCurrentPhotoPath = new File(filePath).getAbsolutePath();
						uploadTask = new UploadHeadTask();
						uploadTask.execute(mCurrentPhotoPath, getFileName(mCurrentPhotoPath),
								"http://upload.example/v1/accounts/upload");
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, "头像上传失败", Toast.LENGTH_SHORT).show();
					}

				}
				break;
			case 1016: {
				isChanged = true;
				User u = (User) data.getSerializableExtra("com.quavivio.app.family.CLICKED_USER");
				// 刷新头像
				String url = u.uHead + "_" + "80x80" + ".jpg";
				photoField.loadImage(url);
				// QUIT true means the viewer left the family in the editor. The screen then
				// closes, after the fields below are copied.
				boolean quitQun = data.getBooleanExtra("QUIT", false);
				user.qun_remark = u.qun_remark;
				user.qun_phone_num = u.qun_phone_num;
				if (u.id.equals(FamilyApp.me.id)) {
					FamilyApp.me.qun_remark = u.qun_remark;
					FamilyApp.me.qun_phone_num = u.qun_phone_num;
					CommonUtil.saveLastLoginedUser(u, ProfileActivity.this);
				}
				// As in the 1014 case, the views are refreshed only when the member is found in
				// familyMember.
				for (int i = 0; i < FamilyApp.familyMember.size(); i++) {
					User temp = FamilyApp.familyMember.get(i);
					if (temp.id.equals(u.id)) {
						temp.qun_remark = u.qun_remark;
						temp.qun_phone_num = u.qun_phone_num;
						nameField.setText(CommonUtil.getUserShowName(user));
						titleField.setText(CommonUtil.getUserShowName(user));
						phoneField.setText(u.qun_phone_num);
						break;
					}
				}
				// 退群
				if (quitQun) {
					finish();
					editBtn.setVisibility(View.GONE);
				}
			}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", ASPECT_XY[0]);
		intent.putExtra("aspectY", ASPECT_XY[1]);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Decodes the image twice: first the bounds only, to learn its size, then the pixels with a
	 * power-of-two sample size. The stream is reopened for the second pass because the first one
	 * consumed it. Returns null when the bounds cannot be read.
	 */
	private Bitmap getThumbnail(Uri uri, int maxSize) throws FileNotFoundException, IOException {
		Bitmap bitmap = null;
		InputStream input = getContentResolver().openInputStream(uri);

		// Decode bounds
		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inDither = true;
		onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		input.close();

		// BitmapFactory reports -1 here when the stream is not a decodable image.
		if (onlyBoundsOptions.outWidth == -1 || onlyBoundsOptions.outHeight == -1) {
			return null;
		}

		// The longer side decides the scaling. With maxSize 80, a 480 by 480 crop gives 480 / 80 =
		// 6 and a sample size of 4, so it decodes at 120 by 120. A side of 80 or less decodes at
		// full size.
		int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
				: onlyBoundsOptions.outWidth;

		double ratio = (originalSize > maxSize) ? (originalSize / maxSize) : 1.0;

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
		bitmapOptions.inDither = true;
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		input = this.getContentResolver().openInputStream(uri);
		bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		input.close();

		return bitmap;
	}

	/**
	 * Rounds the ratio down to a power of two for inSampleSize: 6.0 floors to 6 and gives 4. A
	 * ratio below 1 floors to 0, whose highest bit is 0, which becomes 1.
	 */
	private static int getPowerOfTwoForSampleRatio(double ratio) {
		int k = Integer.highestOneBit((int) Math.floor(ratio));
		if (k == 0)
			return 1;
		else
			return k;
	}

	/**
	 * Returns the text after the last slash of mCurrentPhotoPath, cut from path. Each caller
	 * passes mCurrentPhotoPath itself, so a path ending in /upload/pic.jpg yields pic.jpg.
	 */
	private String getFileName(String path) {
		return path.substring(mCurrentPhotoPath.lastIndexOf('/') + 1, mCurrentPhotoPath.length());
	}

	/**
	 * Uploads the head image off the main thread and applies the server's reply on the main thread
	 * in onPostExecute. The progress toast goes through runOnUiThread because doInBackground runs
	 * on a worker thread.
	 */
	public class UploadHeadTask extends AsyncTask<String, Void, UploadHeadJSONResponse> {

		@Override
		protected UploadHeadJSONResponse doInBackground(String... params) {
			String path = params[0];
			String fileName = params[1];
			String url = params[2];
			FamilyAPIClient client = new FamilyAPIClient();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(ProfileActivity.this, "正在上传头像...", Toast.LENGTH_LONG).show();
				}
			});
			// user.id is read on the worker thread. user is replaced only in onPostExecute, after
			// this call returns.
			return client.uploadHead(url, path, fileName, user.id);
		}

		@Override
		protected void onPostExecute(UploadHeadJSONResponse result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.success) {
					// 先删除缓存，保证不会出现刚修改完头像后仍然显示别张图片
					String key = User.getHeadURL(user.uHead, "80x80");
					FamilyApp.imageCache.removeAnImageCacheByKey(key);
					// user now holds the server's copy. A reply without one leaves user and the
					// shared copies unchanged.
					User u = result.getUser();
					// 更新头像
					if (u != null) {
						user = u;
						if (user.id.equals(FamilyApp.me.id)) {
							FamilyApp.me.uHead = user.uHead;
							CommonUtil.saveLastLoginedUser(user, ProfileActivity.this);
						}
						for (int i = 0; i < FamilyApp.familyMember.size(); i++) {
							User temp = FamilyApp.familyMember.get(i);
							if (temp.id.equals(user.id)) {
								temp.uHead = user.uHead;
								break;
							}
						}
					}

					// isChanged is set for any successful reply, even one that carries no user.
					isChanged = true;
					Toast.makeText(ProfileActivity.this, "头像上传成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ProfileActivity.this, "头像上传失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ProfileActivity.this, "头像上传失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
