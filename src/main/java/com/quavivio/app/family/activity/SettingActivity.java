/*
 * Runs the signed-in user's settings screen. It shows FamilyApp.me's profile, keeps a background
 * switch in preferences named by the user id, and sends profile edits through a bound
 * ServiceAdapter. Edits made in other screens come back through onActivityResult by request code
 * (1009 signature, 1010 nickname or phone, 1011 account); each one updates FamilyApp.me and saves
 * it with CommonUtil.saveLastLoginedUser. Server replies arrive in callback, keyed by
 * result.requestType. A new head picture comes from the camera or the gallery, is cropped to
 * 480x480 into one fixed file, and is shown as a thumbnail before UploadHeadTask posts it.
 */
package com.quavivio.app.family.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.db.MyFamilyDatabaseImpl;
import com.quavivio.app.family.parse.JSONResponse;
import com.quavivio.app.family.parse.UploadHeadJSONResponse;
import com.quavivio.app.family.parse.VersionUpdatesJSONResponse;
import com.quavivio.app.family.service.FamilyAPIClient;
import com.quavivio.app.family.service.ServiceAdapter;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.ImageUtil;
import com.quavivio.app.family.widget.HeadImageView;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingActivity extends ExActivity implements View.OnClickListener,
        ServiceAdapter.ServiceAdapterCallback {

	private static final String TAG = "SettingActivity";
	/**
	 * Request codes for the head-picture flow. Camera capture (0) leads to a crop (1); a gallery
	 * pick is cropped in the same step (2).
	 */
	private static final int ACTION_IMAGE_CAPTURE = 0;
	private static final int ACTION_CROP_PICTURE = 1;
	private static final int CROP_PICTURE_FROM_ALBUM = 2;

	private Button signoutBtn;
	private Button backBtn;
	private ToggleButton runBGBox;
	private TextView uid;
	private TextView account;
	private TextView nickname;
	private TextView remark;
	private TextView version;
	private RadioGroup sex;
	private RadioButton maleBtn;
	private RadioButton femaleBtn;
	private TextView phone;
	private TextView password;
	private TextView new_update;
	private HeadImageView head;
	private Dialog dialog;
	private File tempFile;
	/**
	 * The crop intents are given a 1:1 aspect ratio and a 480x480 output.
	 */
	private static final int[] ASPECT_XY ={1,1};//宽高比1:1
	private static final int[] OUTPUT_XY ={480,480};//输出图片的长宽为480

	private ProgressDialog mProgressDialog;
	private ServiceAdapter mServiceAdapter;

	private UploadHeadTask uploadTask;
	// temp file's path.
	private String mCurrentPhotoPath;

	/**
	 * The other request codes are literals: 1009, 1010 and 1011 in onClick and onActivityResult,
	 * and 1014, 1016 and 1017 as result.requestType in callback.
	 */
	private static final int ACTION_MODIFY_NICKNAME = 3;

	/**
	 * Path and file URI of the one picture file shared by camera, crop and gallery results. They
	 * are set each time a head source is chosen in changeHeadImg.
	 */
	private String filePath;
	private Uri mUri;
	private SharedPreferences sharedPreferences;
	private String updateURL = "";
	/**
	 * Holds the new password from changePwd until callback sees the 1014 reply, so it is stored
	 * only after the server accepts it.
	 */
	private String newpwd;
	private String p_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);

		initLayout();

		mServiceAdapter = new ServiceAdapter(this, this);
		// The bind only starts here. The sex RadioGroup listener is attached in serviceReady, once
		// mServiceAdapter can send requests.
		mServiceAdapter.doBindService();

		// Preferences are kept per user: the file name is the current user's id.
		sharedPreferences = getSharedPreferences(FamilyApp.me.id,
				Activity.MODE_PRIVATE);
		account.setText(FamilyApp.me.account);
		// Sex is coded "1" for female and "2" for male. Any other value leaves both radio buttons
		// unchecked.
		if ("1".equals(FamilyApp.me.sex)) {
			femaleBtn.setChecked(true);
		} else if ("2".equals(FamilyApp.me.sex)) {
			maleBtn.setChecked(true);
		}
		nickname.setText(FamilyApp.me.userName);
		remark.setText(FamilyApp.me.sign);
		uid.setText(FamilyApp.me.id);
		phone.setText(FamilyApp.me.qun_phone_num);
		if (FamilyApp.me.password != null) {
			// Masks every word character, so "ab#1" is shown as "**#*".
			password.setText(FamilyApp.me.password.replaceAll("\\w", "*"));
		}
		version.setText(CommonUtil.getAppVersionName(this));

		head.setLoadingBitmap(R.drawable.explore_photo_placeholder);
		head.setImageCache(FamilyApp.imageCache);
		head.loadImage(User.getHeadURL(FamilyApp.me.uHead, "80x80"));
		boolean isRunBackground = sharedPreferences.getBoolean("background_switch", false);
		runBGBox.setChecked(isRunBackground);

		// The label depends only on the update info FamilyApp.mApp already holds. A 1016 reply in
		// callback can later change its text.
		new_update.setVisibility(View.VISIBLE);
		if(FamilyApp.mApp.updateInfo != null && FamilyApp.mApp.updateInfo.hasUpdate){
			new_update.setText("下载最新版本");
			new_update.setCompoundDrawablesWithIntrinsicBounds(R.drawable.new_update_button, 0, 0, 0);
		}else{
			new_update.setText("已是最新版本");
			new_update.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	/**
	 * Maps the same sex codes to display text, with a fallback for any other value.
	 */
	private String getSexString(User u) {
		if ("1".equals(u.sex)) {
			return "女";
		} else if ("2".equals(u.sex)) {
			return "男";
		} else {
			return "未知";
		}
	}

	private void initLayout() {
		signoutBtn = (Button) findViewById(R.id.signoutBtn);
		backBtn = (Button) findViewById(R.id.back_button);
		signoutBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		runBGBox = (ToggleButton) findViewById(R.id.bg_switch);
		runBGBox.setOnClickListener(this);
		uid = (TextView) findViewById(R.id.uid);
		phone = (TextView) findViewById(R.id.phone);
		account = (TextView) findViewById(R.id.account);
		nickname = (TextView) findViewById(R.id.nickname);
		sex = (RadioGroup) findViewById(R.id.sex);
		maleBtn = (RadioButton) sex.findViewById(R.id.male);
		femaleBtn = (RadioButton) sex.findViewById(R.id.female);
		remark = (TextView) findViewById(R.id.remark);
		password = (TextView) findViewById(R.id.password);

		View phone = findViewById(R.id.setting_item_phone);
		// The phone row is kept only when the family has more than one member; otherwise it is
		// hidden and never clickable.
		if (FamilyApp.familyMember.size() > 1) {
			phone.setOnClickListener(this);
		} else {
			phone.setVisibility(View.GONE);
		}
		findViewById(R.id.setting_item_nickname).setOnClickListener(this);
		findViewById(R.id.setting_item_password).setOnClickListener(this);
		findViewById(R.id.setting_item_sign).setOnClickListener(this);
		findViewById(R.id.setting_item_offline_map).setOnClickListener(this);
		// The account row becomes editable only while the account still equals the user id. A 1011
		// result turns it off again.
		if (FamilyApp.me != null && FamilyApp.me.id.equals(FamilyApp.me.account)) {
			findViewById(R.id.setting_item_account).setOnClickListener(this);
			findViewById(R.id.setting_item_account_btn).setVisibility(
					View.VISIBLE);
		}

		version = (TextView) findViewById(R.id.version);
		new_update = (TextView) findViewById(R.id.new_update);
		new_update.setOnClickListener(this);

		head = (HeadImageView) findViewById(R.id.head);
		findViewById(R.id.setting_item_head).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			onBackPressed();
			break;
		case R.id.signoutBtn:
			// On sign-out the current family members are cached under the user's id before the
			// screen closes with RESULT_OK.
			MyFamilyDatabaseImpl db = new MyFamilyDatabaseImpl(this);
			db.cacheMyFriends(FamilyApp.familyMember, FamilyApp.me.id);
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.setting_item_head:
			changeHeadImg();
			break;
		case R.id.setting_item_account:
			startActivityForResult(new Intent(this,
					ModifyAccountActivity.class), 1011);
			break;
		case R.id.setting_item_nickname:
			Intent intent = new Intent(this, ModifyNicknameActivity.class);
			intent.putExtra("com.quavivio.app.family.CLICKED_USER", FamilyApp.me);
			intent.putExtra("TYPE", 0);
			startActivityForResult(intent, 1010);
			break;
		case R.id.setting_item_phone:
			intent = new Intent(this, ModifyNicknameActivity.class);
			intent.putExtra("com.quavivio.app.family.CLICKED_USER", FamilyApp.me);
			intent.putExtra("TYPE", 1);
			startActivityForResult(intent, 1010);
			break;
		case R.id.setting_item_sex:
			changeSex();
			break;
		case R.id.setting_item_sign:
			startActivityForResult(new Intent(this,
					ModifySignatureActivity.class), 1009);
			break;
		case R.id.setting_item_password:
			startActivity(new Intent(this, ModifyPasswordActivity.class));
			break;
		case R.id.setting_item_offline_map:
			startActivity(new Intent(this, OfflineMapFamilyActivity.class));
			break;
		// A ToggleButton has already flipped its state when onClick runs, so isChecked() is the
		// new value to store.
		case R.id.bg_switch:
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("background_switch", runBGBox.isChecked());
			editor.commit();
			if(runBGBox.isChecked()) {
				Toast.makeText(SettingActivity.this, "当软件退出时将继续在后台上报位置和安全区域报警", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(SettingActivity.this, "当软件退出时将不在后台上报位置和安全区域报警", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.new_update:
			// The button stays disabled after the first tap, so a download is started at most once
			// per visit to this screen.
			new_update.setEnabled(false);
			if(FamilyApp.mApp.updateInfo != null && FamilyApp.mApp.updateInfo.hasUpdate){
				UmengUpdateAgent.startDownload(this, FamilyApp.mApp.updateInfo);
			}
			break;

		}
	}

	@Override
	public void onBackPressed() {
		// Sets the "kk" flag on every back press. The finish() call comes after the preference
		// commit.
		super.onBackPressed();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("kk", true);
		editor.commit();

		finish();
	}

	private void changeSex() {
		// Both sex dialogs and the password dialog share the dialog field, so callback and
		// onDestroy can dismiss whichever is open.
		dialog = new Dialog(this, R.style.SettingDialog);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialog.setContentView(R.layout.change_sex_dialog);
		View setMale = dialog.findViewById(R.id.setMale);
		View setFemale = dialog.findViewById(R.id.setFemale);

		// The current choice is greyed and the other is left white.
		if ("1".equals(FamilyApp.me.sex)) {
			setFemale.setBackgroundColor(0xffb5b5b5);
			setMale.setBackgroundColor(0xffffffff);
		} else if ("2".equals(FamilyApp.me.sex)) {
			setMale.setBackgroundColor(0xffb5b5b5);
			setFemale.setBackgroundColor(0xffffffff);
		}

		setMale.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// sexStr is set before the request because callback only copies it into
				// FamilyApp.me once the 1017 reply reports success.
				sexStr = "2";
				mServiceAdapter.modifyMyInfo(FamilyApp.me.id,
						FamilyApp.me.userName, FamilyApp.me.account, "2",
						FamilyApp.me.sign, FamilyApp.me.email);
			}
		});

		setFemale.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				sexStr = "1";
				mServiceAdapter.modifyMyInfo(FamilyApp.me.id,
						FamilyApp.me.userName, FamilyApp.me.account, "1",
						FamilyApp.me.sign, FamilyApp.me.email);
			}
		});
		dialog.show();
	}

	private void changePwd() {
		dialog = new Dialog(this, R.style.SettingDialog);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialog.setContentView(R.layout.change_pwd_dialog);
		dialog.findViewById(R.id.ok).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						EditText oldPwdView = (EditText) dialog
								.findViewById(R.id.old_pwd);
						String oldpwd = oldPwdView.getText().toString();
						EditText newPwdView = (EditText) dialog
								.findViewById(R.id.new_pwd);
						newpwd = newPwdView.getText().toString();
						EditText newPwdView2 = (EditText) dialog
								.findViewById(R.id.new_pwd2);
						String newpwd2 = newPwdView2.getText().toString();
						// Checks run in order and stop at the first failure: old password present,
						// new one at least 6 characters, confirmation present, then the two new
						// entries equal.
						if (CommonUtil.isEmptyString(oldpwd)) {
							Toast.makeText(SettingActivity.this, "请输入原密码",
									Toast.LENGTH_SHORT).show();
						} else if (CommonUtil.isEmptyString(newpwd)
								|| newpwd.length() < 6) {
							Toast.makeText(SettingActivity.this, "请输入6-12位新密码",
									Toast.LENGTH_SHORT).show();
						} else if (CommonUtil.isEmptyString(newpwd2)) {
							Toast.makeText(SettingActivity.this, "请确认新密码",
									Toast.LENGTH_SHORT).show();
						} else if (!newpwd.equals(newpwd2)) {
							Toast.makeText(SettingActivity.this, "两次输入的密码不一致",
									Toast.LENGTH_SHORT).show();
						} else {
							mServiceAdapter.modifyPassword(FamilyApp.me.id,
									oldpwd, newpwd, newpwd2);
						}
					}
				});
		dialog.show();
	}

	private void changeHeadImg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
		builder.setTitle("选择操作方式");
		builder.setItems(new String[] { "拍照", "从相册中选取" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Both sources need mounted external storage. Without it only a toast is shown and
				// no picture activity starts.
				if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
					String picdir = android.os.Environment.getExternalStorageDirectory().getPath() + "/acme/upload";
					File fileDir = new File(picdir);
					if (!fileDir.exists()) {
						fileDir.mkdirs();
					}
					// Every head change reuses the same pic.jpg, so camera, crop and gallery all
					// write to and read from one file.
					filePath = picdir + "/pic.jpg";
					mUri = Uri.parse("file://" + filePath);
				} else {
					Toast.makeText(SettingActivity.this, "sd卡不可用", Toast.LENGTH_SHORT).show();
					return;
				}
				switch (which) {// 当which==0时，用相机拍照片，当为1时，用本地上传图片
				case 0:
					Intent getImageByCamera = new Intent(
							"android.media.action.IMAGE_CAPTURE");
					// The camera writes its full picture to mUri. The crop step then reads it from
					// there.
					getImageByCamera.putExtra("output", mUri);
					startActivityForResult(getImageByCamera, ACTION_IMAGE_CAPTURE);
					break;
				case 1:
					// An earlier picture must not pass for a pick the gallery did not write.
					new File(filePath).delete();
					cropPictureFromAlbum(CROP_PICTURE_FROM_ALBUM, mUri);
					break;
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.create();
		builder.show();
	}

	public void cropPictureFromAlbum(int requestCode, Uri uri) {
		// Asks a content picker to crop the chosen image with the fixed aspect and size and write
		// it to the given uri. return-data is false, so the image is not returned in the result
		// intent.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		// 设置裁剪标示为true
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", ASPECT_XY[0]);
		intent.putExtra("aspectY", ASPECT_XY[1]);
		intent.putExtra("outputX", OUTPUT_XY[0]);
		intent.putExtra("outputY", OUTPUT_XY[1]);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // 指定输出路径
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 定义输出图像格式
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, requestCode);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 结合不同的标示进行不同的操作
			case ACTION_IMAGE_CAPTURE: // 拍照
				//剪切Uri对应的图片
				cropImageUri(mUri, OUTPUT_XY[0], OUTPUT_XY[1], ACTION_CROP_PICTURE);
				break;
			case ACTION_CROP_PICTURE:// 剪切
				// Crop output replaced the file at mUri. The thumbnail is decoded from it, scaled
				// to the head view's current size and shown at once, before the upload starts.
				if (mUri != null) {
					try {
						// getThumbnail returns null when the bounds can't be read.
						// createScaledBitmap then throws, and the catch shows the failure toast
						// without uploading.
						Bitmap mBitmap = getThumbnail(mUri, 80);
						Bitmap scale = Bitmap.createScaledBitmap(mBitmap,
								head.getWidth(), head.getHeight(), true);
						mBitmap.recycle();
						head.setBackgroundDrawable(new BitmapDrawable(
								getResources(), scale));

						// mCurrentPhotoPath must be set before getFileName is called, because
						// getFileName reads it.
						mCurrentPhotoPath = new File(filePath).getAbsolutePath();
						uploadTask = new UploadHeadTask();
						uploadTask.execute(mCurrentPhotoPath,getFileName(mCurrentPhotoPath),
								"http://file.acme.example/v1/accounts/upload");
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, "头像上传失败", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case CROP_PICTURE_FROM_ALBUM: //从相册中查找图片剪切
				if (mUri != null) {
					try {
						// Passes the result intent and the target file to ImageUtil.keepPick
						// before the file is decoded below.
						ImageUtil.keepPick(this, data, new File(filePath));
						Bitmap mBitmap = getThumbnail(mUri, 80);
						Bitmap scale = Bitmap.createScaledBitmap(mBitmap,
								head.getWidth(), head.getHeight(), true);
						mBitmap.recycle();
						head.setBackgroundDrawable(new BitmapDrawable(
								getResources(), scale));

						mCurrentPhotoPath = new File(filePath).getAbsolutePath();
						uploadTask = new UploadHeadTask();
						uploadTask.execute(mCurrentPhotoPath,getFileName(mCurrentPhotoPath),
								"http://file.acme.example/v1/accounts/upload");
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, "头像上传失败", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 1007:
			case 1008:
				Log.e("debug", "get image");
				try {
					Uri uri = Uri.fromFile(tempFile);
					Bitmap mBitmap = getThumbnail(uri, 80);
					Bitmap scale = Bitmap.createScaledBitmap(mBitmap,
							head.getWidth(), head.getHeight(), true);
					mBitmap.recycle();
					head.setBackgroundDrawable(new BitmapDrawable(
							getResources(), scale));
					uploadTask = new UploadHeadTask();
					uploadTask.execute(mCurrentPhotoPath,getFileName(mCurrentPhotoPath),
							"http://file.acme.example/v1/accounts/upload");

				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.d(TAG, "get image!!!");
				break;
			case 1009:// 更改签名
				// Signature edits return the new text under the USER_SIGN extra.
				String sign = data.getStringExtra("com.quavivio.app.family.USER_SIGN");
				remark.setText(sign);
				FamilyApp.me.sign = sign;
				CommonUtil.saveLastLoginedUser(FamilyApp.me, SettingActivity.this);
				break;
			case 1010:// 更改昵称和电话
				// TYPE tells which field the shared editor changed: 0 is the nickname and 1 is the
				// phone, matching the TYPE sent in onClick.
				int type = data.getIntExtra("TYPE", 0);
				User u = (User) data.getSerializableExtra("com.quavivio.app.family.CLICKED_USER");
				if (type == 0) {
					nickname.setText(u.userName);
					FamilyApp.me.userName = u.userName;
				} else if (type == 1) {
					phone.setText(u.qun_phone_num);
					FamilyApp.me.qun_phone_num = u.qun_phone_num;
				}
				CommonUtil.saveLastLoginedUser(FamilyApp.me, SettingActivity.this);
				break;
			case 1011:// 更改账号
				String newAccount = data.getStringExtra("com.quavivio.app.family.USER_ACCOUNT");
				// After one account change the row is made non-clickable and its button hidden,
				// matching the rule in initLayout.
				findViewById(R.id.setting_item_account).setOnClickListener(null);
				findViewById(R.id.setting_item_account_btn).setVisibility(
						View.GONE);
				FamilyApp.me.account = newAccount;
				account.setText(newAccount);
				CommonUtil.saveLastLoginedUser(FamilyApp.me, SettingActivity.this);
				break;

			default:
				break;
			}
		}
	}

	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		// Crops the picture in place: the source uri is also EXTRA_OUTPUT, so the cropped 1:1
		// result overwrites the camera file.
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
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, requestCode);
	}


	private String sexStr;

	@Override
	public void callback(int messageId, Result result) {
		// A null result is dropped. Otherwise the request type, not messageId, picks the branch.
		if (result == null)
			return;
		switch (result.requestType) {
		case 1014:// 修改密码
			if (dialog != null) {
				dialog.dismiss();
			}
			if (result.obj != null) {
				JSONResponse resp = (JSONResponse) result.obj;
				if (resp != null) {
					if (resp.success) {
						Toast.makeText(this, "修改密码成功", Toast.LENGTH_SHORT).show();
						// The saved password changes only on a successful reply, using the value
						// held since the dialog was confirmed.
						FamilyApp.me.password = newpwd;
						CommonUtil.saveLastLoginedUser(FamilyApp.me,SettingActivity.this);
					} else {
						Toast.makeText(this, "修改密码失败:" + resp.msg,
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
				Toast.makeText(this, "修改密码失败", Toast.LENGTH_SHORT).show();
			}
			break;
		case 1017:// 修改性别
			if (result.obj != null) {
				JSONResponse resp = (JSONResponse) result.obj;
				if (dialog != null) {
					dialog.dismiss();
				}
				if (resp != null) {
					if (resp.success) {
						// On success the pending sexStr becomes the user's sex and is persisted,
						// and the matching radio button is checked to show it.
						FamilyApp.me.sex = sexStr;
						CommonUtil.saveLastLoginedUser(FamilyApp.me, SettingActivity.this);
						if ("1".equals(FamilyApp.me.sex)) {
							femaleBtn.setChecked(true);
						} else if ("2".equals(FamilyApp.me.sex)) {
							maleBtn.setChecked(true);
						}
					} else {
						Toast.makeText(this, "修改性别失败:" + resp.msg,
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
				Toast.makeText(this, "修改性别失败", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "修改性别失败", Toast.LENGTH_SHORT).show();
			}
			break;
		case 1016:// 最新版本
			if(result.obj != null){
				VersionUpdatesJSONResponse resp = (VersionUpdatesJSONResponse)result.obj;
				if(resp != null && resp.success){
					// Versions are compared as strings. For example, "2.0" against a running "1.5"
					// is greater, so the label offers that upgrade.
					if(resp.latest_version != null && resp.latest_version.compareTo(CommonUtil.getAppVersionName(this)) > 0){
						updateURL=resp.download_url;
						new_update.setText("点击升级"+resp.latest_version);
						new_update.setVisibility(View.VISIBLE);
					}
				}
			}
			break;
		}
	}

	@Override
	public void serviceReady() {
		// Any change of the checked button sends modifyMyInfo with the other profile fields
		// unchanged. The male button sends "2"; anything else sends "1".
		sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.male) {
					sexStr = "2";
					mServiceAdapter.modifyMyInfo(FamilyApp.me.id,
							FamilyApp.me.userName, FamilyApp.me.account, "2", FamilyApp
							.me.sign, FamilyApp.me.email);
				} else {
					sexStr = "1";
					mServiceAdapter.modifyMyInfo(FamilyApp.me.id,
							FamilyApp.me.userName, FamilyApp.me.account, "1", FamilyApp
							.me.sign, FamilyApp.me.email);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An open dialog is dismissed, and the service is unbound if it was created.
		if (dialog != null) {
			dialog.dismiss();
		}
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
	}

	/**
	 * Returns the upload album directory on external storage, or null if storage isn't mounted or
	 * the directory can't be made. mkdirs() also returns false when the directory already exists,
	 * so exists() decides whether that is a failure.
	 */
	private File getAlbumDir() {
		File storageDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			storageDir = getAlbumStorageDir();
			if (storageDir != null) {
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						Log.d("CameraSample", "failed to create directory");
						return null;
					}
				}
			}
		} else {
			Log.v(getString(R.string.app_name),
					"External storage is not mounted READ/WRITE.");
		}
		return storageDir;
	}

	private File createImageFile() throws IOException {
		// Builds names like IMG_yyyyMMdd_HHmmss_<random>.jpg. With a null directory,
		// File.createTempFile falls back to the system temp directory.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "IMG_" + timeStamp + "_";
		File albumF = getAlbumDir();
		return File.createTempFile(imageFileName, ".jpg", albumF);
	}

	public File getAlbumStorageDir() {
		return new File(Environment.getExternalStorageDirectory(), "acme/family/upload/");
	}

	/**
	 * Uploads the head picture off the main thread. The params are, in order, local path, file
	 * name and upload URL.
	 */
	public class UploadHeadTask extends AsyncTask<String, Void, UploadHeadJSONResponse> {

		@Override
		protected UploadHeadJSONResponse doInBackground(String... params) {
			String path = params[0];
			String fileName = params[1];
			String url = params[2];
			FamilyAPIClient client = new FamilyAPIClient();

			// Toasts must be shown on the UI thread, so the progress message is posted from the
			// background work.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SettingActivity.this, "正在上传头像...",
							Toast.LENGTH_LONG).show();
				}

			});
			return client.uploadHead(url, path, fileName, FamilyApp.me.id);
		}

		@Override
		protected void onPostExecute(UploadHeadJSONResponse result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.success) {
					// The cache key is built from the old uHead before it is replaced, so the
					// stale cached head is the one evicted.
					String key = User.getHeadURL(FamilyApp.me.uHead, "80x80");
					FamilyApp.imageCache.removeAnImageCacheByKey(key);
					User user = result.getUser();
					if (user != null) {
						FamilyApp.me.uHead = user.uHead;
						// Saves the user object from the reply as the last logged-in user, not
						// FamilyApp.me with the new head.
						CommonUtil.saveLastLoginedUser(result.getUser(),
								SettingActivity.this);
					}
					Toast.makeText(SettingActivity.this, "头像上传成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SettingActivity.this, "头像上传失败",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(SettingActivity.this, "头像上传失败",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Takes the text after the last '/' in mCurrentPhotoPath, cutting filepath at that position.
	 * Callers pass mCurrentPhotoPath itself, so "/sd/upload/pic.jpg" gives "pic.jpg".
	 */
	private String getFileName(String filepath) {
		return filepath.substring(mCurrentPhotoPath.lastIndexOf('/') + 1,
				mCurrentPhotoPath.length());
	}


	/**
	 * Looks up the file path stored in the media DATA column for a content uri. It returns the
	 * first row's value, or null when the query has no rows.
	 */
	private String getRealPath(Uri contentUri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		ContentResolver resolver = this.getContentResolver();
		Cursor cursor = resolver.query(contentUri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		if(cursor.moveToFirst()){
			String realPath = cursor.getString(column_index);
			cursor.close();
			return realPath;
		}
		return null;
	}

	/**
	 * Decodes twice. The first pass reads only the bounds, and the second decodes with a
	 * power-of-two sample size, so large pictures are never loaded at full size.
	 */
	private Bitmap getThumbnail(Uri uri, int thumbnail_size)
			throws FileNotFoundException, IOException {
		Bitmap bitmap = null;
		InputStream input = this.getContentResolver().openInputStream(uri);

		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inDither = true;// optional
		onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		input.close();
		if ((onlyBoundsOptions.outWidth == -1)
				|| (onlyBoundsOptions.outHeight == -1))
			return null;

		// The longer side sets the scale. A 480x480 crop with size 80 gives 480 / 80 = 6.
		int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
				: onlyBoundsOptions.outWidth;

		// The division is on ints, so a 500-pixel side also gives 6. Sides at or below the target
		// give 1.0, which means no downsampling.
		double ratio = (originalSize > thumbnail_size) ? (originalSize / thumbnail_size)
				: 1.0;

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
		bitmapOptions.inDither = true; 
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
		input = this.getContentResolver().openInputStream(uri);
		bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		input.close();
		return bitmap;
	}

	/**
	 * Rounds the ratio down to a power of two for inSampleSize. A ratio of 6 gives 4, 8 gives 8,
	 * and 1 gives 1. A ratio below 1 would give 0, which is turned into 1.
	 */
	private static int getPowerOfTwoForSampleRatio(double ratio) {
		int k = Integer.highestOneBit((int) Math.floor(ratio));
		if (k == 0)
			return 1;
		else
			return k;
	}

}
