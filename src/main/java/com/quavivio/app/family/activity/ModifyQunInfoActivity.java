/*
 * Lets the user edit a family member's group remark name and phone number, remove that member (or
 * leave the family when the member is the logged-in user), and replace the head photo. Edits and
 * removals go through a bound ServiceAdapter, and its replies arrive in callback. The photo is
 * picked or captured by another activity into a temp file, shown locally in onActivityResult and
 * uploaded by UploadHeadTask. The user field is shared state: the callbacks and the upload task
 * write into it, and setResult hands it back to the caller together with the quit flag.
 */
package com.quavivio.app.family.activity;

import android.app.Activity;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.quavivio.app.family.widget.HeadImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 修改群内信息
 */
public class ModifyQunInfoActivity extends ExActivity implements View.OnClickListener,
        ServiceAdapter.ServiceAdapterCallback {

    /**
     * Member being edited, read from the launching intent. It is updated in place after a
     * successful save, replaced with the server's copy after a photo upload, and returned through
     * setResult.
     */
    private User user;
    private EditText nameEt, phoneEt;
    private Button sendBtn, delBtn1, delBtn2, quitBtn;

    private ServiceAdapter mServiceAdapter;

    /**
     * Set once any change has succeeded. Back navigation only returns a result when it is true, so
     * otherwise the caller gets no result data.
     */
    private boolean isModifyed = false;

    private TextView titleTv, textTv;
    private Button backBtn;
    /**
     * Sent back as the QUIT extra. Only the successful removal branch sets it, so a plain edit
     * returns false.
     */
    boolean quit; // 是否退出家庭

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_modify_qun_info);
        // The extra must be present, because user is dereferenced without a null check in
        // initLayout and below.
        user = (User) getIntent().getSerializableExtra("com.quavivio.app.family.CLICKED_USER");

        initLayout();

        nameEt.setHint("名称");
        titleTv.setText("编辑");
        textTv.setText("编辑名称、手机号码");
        // Shows the remark when one exists and otherwise falls back to the user name, so an unset
        // remark still pre-fills a readable value.
        nameEt.setText(CommonUtil.isEmptyString(user.qun_remark) ? user.userName : user.qun_remark);
        // Puts the cursor at the end of the pre-filled text.
        nameEt.setSelection(nameEt.getText().toString().length());
        phoneEt.setHint("手机号码");
        phoneEt.setText(user.qun_phone_num);
        // The length is only read when a phone number exists.
        if (user.qun_phone_num != null)
            phoneEt.setSelection(user.qun_phone_num.length());

        // Bound here and unbound in onDestroy; replies to requests made through it come back in
        // callback.
        mServiceAdapter = new ServiceAdapter(this, this);
        mServiceAdapter.doBindService();
    }

    private void initLayout() {
        nameEt = (EditText) findViewById(R.id.nameEt);
        phoneEt = (EditText) findViewById(R.id.phoneEt);
        sendBtn = (Button) findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(this);
        delBtn1 = (Button) findViewById(R.id.del1_button);
        delBtn1.setOnClickListener(this);
        delBtn2 = (Button) findViewById(R.id.del2_button);
        delBtn2.setOnClickListener(this);
        titleTv = (TextView) findViewById(R.id.titleTv);
        textTv = (TextView) findViewById(R.id.textTv);

        backBtn = (Button) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        quitBtn = (Button) findViewById(R.id.quit_button);
        quitBtn.setOnClickListener(this);
        quitBtn.setTextColor(Color.RED);
        // The same button either leaves the family or removes the member, chosen by comparing the
        // logged-in user's id with the edited user's. delFriend makes the same check for its
        // dialog title.
        if (FamilyApp.me.id.equals(user.id)) {
            quitBtn.setText("退出家庭");
        } else {
            quitBtn.setText("删除家人");
        }
        nameEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the clear button only while the field has text; the phone watcher below
                // applies the same rule to delBtn2.
                if (nameEt.getText().toString().length() > 0) {
                    delBtn1.setVisibility(View.VISIBLE);
                } else {
                    delBtn1.setVisibility(View.GONE);
                }
            }
        });
        phoneEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (phoneEt.getText().toString().length() > 0) {
                    delBtn2.setVisibility(View.VISIBLE);
                } else {
                    delBtn2.setVisibility(View.GONE);
                }
            }
        });
        photoField = (HeadImageView) findViewById(R.id.photo);

        // Rounds the corners of each decoded bitmap with radius 8 and returns null for a missing
        // or recycled bitmap, so nothing is drawn from freed memory.
        ImageFetcher fetcher = new ImageFetcher(this) {
            @Override
            public Bitmap processBitmap(Bitmap data) {
                return (data == null || data.isRecycled()) ? null : ImageUtil.toRoundCorner(data, 8);
            }
        };
        fetcher.setLoadingImage(R.drawable.explore_photo_placeholder);
        fetcher.setImageCache(FamilyApp.imageCache);

        photoField.setFetcher(fetcher);

        // Requests the 80x80 variant; for example, uHead "abc" gives "abc_80x80.jpg".
        String url = user.uHead + "_" + "80x80" + ".jpg";
        photoField.loadImage(url);

        // Tapping the row with id liner opens the head-photo dialog.
        findViewById(R.id.liner).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.backBtn:
            // Only a completed change sets the result; otherwise finishing leaves the caller
            // without result data.
            if (isModifyed) {
                setResult();
            }
            finish();
            break;
        case R.id.sendBtn:
            String nameStr = nameEt.getText().toString();
            String phoneStr = phoneEt.getText().toString();
            // Compares against the stored remark and phone, not against what was shown. If the
            // stored phone is null, it never equals the field text, so such a member always
            // triggers a request.
            if (nameStr.equals(user.qun_remark) && phoneStr.equals(user.qun_phone_num)) {
                // nothing changed, nothing to send
            } else {
                // The inputs stay locked until the update result or a network error arrives, so no
                // second request goes out meanwhile. They are re-enabled in callback.
                sendBtn.setEnabled(false);
                nameEt.setEnabled(false);
                phoneEt.setEnabled(false);
                mServiceAdapter.updateMemoAndPhone(user.id, nameStr, phoneStr);
            }
            break;
        case R.id.liner:
            changeHead();
            break;
        case R.id.del1_button:
            // Clearing the text also hides delBtn1 through the watcher on nameEt.
            nameEt.setText("");
            break;
        case R.id.del2_button:
            phoneEt.setText("");
            break;
        case R.id.quit_button:
            delFriend();
            break;
        default:
            break;
        }
    }

    /**
     * Asks for confirmation before removing the member or leaving. The title uses the remark when
     * present and otherwise the user name; for example, an empty remark and userName "A" gives
     * 删除家人[A]吗？.
     */
    private void delFriend() {
        String title;
        if (FamilyApp.me.id.equals(user.id)) {
            title = "退出该家庭";
        } else if (CommonUtil.isEmptyString(user.qun_remark)) {
            title = "删除家人[" + user.userName + "]吗？";
        } else {
            title = "删除家人[" + user.qun_remark + "]吗？";
        }

        Dialog dialog = new AlertDialog.Builder(this).setTitle(title)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Sends only when the service is bound and a logged-in user exists;
                        // otherwise the tap does nothing and shows no toast. The reply arrives in
                        // callback under 1009.
                        if (mServiceAdapter.isServiceReady() && FamilyApp.me != null) {
                            Toast.makeText(ModifyQunInfoActivity.this, "正在发送请求…", Toast.LENGTH_SHORT).show();
                            mServiceAdapter.delFamilyMember(user.id);
                        }
                    }

                }).create();
        dialog.show();
    }

    @Override
    public void callback(int messageId, Result result) {
        if (result != null) {
            // An arg2 of -1 marks a network failure for any request type. The inputs locked by the
            // send button are unlocked here so the user can retry.
            if (result.arg2 == -1) { // 网络不好
                sendBtn.setEnabled(true);
                nameEt.setEnabled(true);
                phoneEt.setEnabled(true);
                Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
            } else {
                switch (result.requestType) {
                // Reply to the remark and phone update sent from onClick. The inputs are unlocked
                // first so they are usable whichever branch follows.
                case 1021:
                    sendBtn.setEnabled(true);
                    nameEt.setEnabled(true);
                    phoneEt.setEnabled(true);
                    if (result.obj != null) {
                        JSONResponse resp = (JSONResponse) result.obj;
                        if (resp != null) {
                            if (resp.success) {
                                isModifyed = true;
                                // Copies the submitted texts into user, so the caller receives the
                                // new values and a later send compares against them.
                                user.qun_remark = nameEt.getText().toString();
                                user.qun_phone_num = phoneEt.getText().toString();
                                // The result is set before finish so the caller gets the updated
                                // user.
                                setResult();
                                finish();
                            } else {
                                isModifyed = false;
                                Toast.makeText(this, "修改失败:" + resp.msg, Toast.LENGTH_SHORT).show();
                            }
                        } else
                            Toast.makeText(this, "修改失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Reply to the removal from delFriend. On success, the first entry with a matching
                // id is dropped from the shared FamilyApp.familyMember list.
                case 1009: {
                    JSONResponse resp = (JSONResponse) result.obj;
                    if (resp != null && resp.success) {
                        isModifyed = true;
                        for (int i = 0; i < FamilyApp.familyMember.size(); i++) {
                            User temp = FamilyApp.familyMember.get(i);
                            if (temp.id.equals(user.id)) {
                                FamilyApp.familyMember.remove(i);
                                // Stops after the first match; continuing the loop after a removal
                                // would skip the entry that slid into index i.
                                break;
                            }
                        }
                        Toast.makeText(this, "请求成功!", Toast.LENGTH_SHORT).show();
                        isModifyed = true;
                        // Marks the member as gone, both for leaving the family and for removing
                        // someone else.
                        quit = true;
                        setResult();
                        finish();
                    } else {
                        Toast.makeText(this, "请求失败!", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void serviceReady() {

    }

    @Override
    public void onBackPressed() {
        if (isModifyed) {
            setResult();
        }
        super.onBackPressed();
    }

    /**
     * Returns user and the quit flag, with user under the same key the activity was launched with,
     * so the caller can read the edited member back.
     */
    private void setResult() {
        Intent intent = new Intent();
        intent.putExtra("com.quavivio.app.family.CLICKED_USER", user);
        intent.putExtra("QUIT", quit);
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds once and clears the reference, so a repeated call does nothing.
        if (mServiceAdapter != null) {
            mServiceAdapter.doUnbindService();
            mServiceAdapter = null;
        }
    }

    /**
     * Decodes the image in two passes: the first reads only its dimensions, and the second decodes
     * it downsampled so its longer side stays at or above thumbnail_size. Returns null when the
     * bounds cannot be read.
     */
    private Bitmap getThumbnail(Uri uri, int thumbnail_size) throws FileNotFoundException, IOException {
        Bitmap bitmap = null;
        InputStream input = getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);

        input.close();
        // A width or height of -1 means the stream could not be decoded as an image.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
                : onlyBoundsOptions.outWidth;

        // Integer division makes the ratio whole; for example, a 1000x600 image with size 80 gives
        // 1000 / 80 = 12.
        double ratio = (originalSize > thumbnail_size) ? (originalSize / thumbnail_size) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The sample size is rounded down to a power of two. In the example, 12 gives 8, so the
        // decoded bitmap is 125x75.
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        input = getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();

        return bitmap;
    }

    private static int getPowerOfTwoForSampleRatio(double ratio) {
        // Takes the highest power of two not above the ratio's whole part, so 12.0 gives 8. A
        // ratio below 1 gives 0, which is mapped to 1, meaning no downsampling.
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0)
            return 1;
        else
            return k;
    }

    private HeadImageView photoField;

    /**
     * Head-photo dialog; its cancel button also cancels a running upload.
     */
    private Dialog dialog;
    private UploadHeadTask uploadTask;
    private ProgressBar progress;

    /**
     * Destination of the picked or captured picture. It is created before the picker launches and
     * read again in onActivityResult.
     */
    private File tempFile;
    private String mCurrentPhotoPath;

    /**
     * Returns the text after the last '/', with the indexes taken from mCurrentPhotoPath; the only
     * call passes that same field.
     */
    private String getFileName(String path) {
        return path.substring(mCurrentPhotoPath.lastIndexOf('/') + 1, mCurrentPhotoPath.length());
    }

    private void changeHead() {
        // Full-screen dialog offering gallery, camera and cancel. Its progress spinner is shown
        // while UploadHeadTask runs.
        dialog = new Dialog(this, R.style.SettingDialog);
        dialog.setOwnerActivity(this);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        dialog.setContentView(R.layout.change_head_dialog);

        progress = (ProgressBar) dialog.findViewById(R.id.progress);
        dialog.findViewById(R.id.fromSystem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A fresh temp file is created for every choice. tempFile and
                    // mCurrentPhotoPath must stay set until the result comes back.
                    tempFile = createImageFile();
                    mCurrentPhotoPath = tempFile.getAbsolutePath();

                    Intent pictureSd = new Intent(Intent.ACTION_GET_CONTENT);
                    pictureSd.setType("image/*");
                    // Asks the picker to crop to a square 100x100 JPEG written into tempFile;
                    // request code 1007 is handled in onActivityResult.
                    pictureSd.putExtra("crop", "true");
                    // aspectX,aspectY是裁剪的宽高的比例
                    pictureSd.putExtra("aspectX", 1);
                    pictureSd.putExtra("aspectY", 1);
                    // outputX,outputY是裁剪的图片宽高
                    pictureSd.putExtra("outputX", 100);
                    pictureSd.putExtra("outputY", 100);
                    pictureSd.putExtra("outputFormat", "JPEG");
                    pictureSd.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                    startActivityForResult(pictureSd, 1007);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.findViewById(R.id.fromCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    tempFile = createImageFile();
                    mCurrentPhotoPath = tempFile.getAbsolutePath();

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra("crop", "true");
                    // aspectX,aspectY是裁剪的宽高的比例
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    // outputX,outputY是裁剪的图片宽高
                    intent.putExtra("outputX", 100);
                    intent.putExtra("outputY", 100);
                    intent.putExtra("outputFormat", "JPEG");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                    // Same extras as the gallery path, but launches the camera with request code
                    // 1008; both codes share one branch in onActivityResult.
                    startActivityForResult(intent, 1008);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels any upload in progress before closing the dialog.
                if (uploadTask != null)
                    uploadTask.cancel(true);
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        dialog.show();
    }

    private File createImageFile() throws IOException {
        // The timestamp keeps names distinct across seconds, and createTempFile adds its own
        // unique part before the .jpg suffix.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File albumF = getAlbumDir();
        return File.createTempFile(imageFileName, ".jpg", albumF);
    }

    /**
     * Returns the upload folder on external storage and creates it when needed. Returns null when
     * storage is not mounted or the folder cannot be made, and createTempFile then uses the system
     * temp directory.
     */
    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            storageDir = getAlbumStorageDir();

            if (storageDir != null) {
                // mkdirs returns false when the folder already exists, so exists() separates that
                // case from a real failure.
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        Log.d("CameraSample", "failed to create directory");
                        return null;
                    }
                }
            }

        } else {
            Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    public File getAlbumStorageDir() {
        return new File(Environment.getExternalStorageDirectory(), "quavivio/family/upload/");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a cancelled pick leaves the current photo as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1007:
            case 1008:
                try {
                    Uri chosenImageUri = Uri.fromFile(tempFile);
                    // keepPick is handed the returned intent and tempFile before the thumbnail is
                    // read from that file's uri.
                    ImageUtil.keepPick(this, data, tempFile);
                    // Shows the new picture at once, scaled to the view's current size, before the
                    // upload finishes. The intermediate bitmap is recycled after scaling.
                    Bitmap mBitmap = getThumbnail(chosenImageUri, 80);
                    Bitmap scale = Bitmap.createScaledBitmap(mBitmap, photoField.getWidth(), photoField.getHeight(),
                            true);
                    mBitmap.recycle();
                    photoField.setBackgroundDrawable(new BitmapDrawable(getResources(), scale));

                    uploadTask = new UploadHeadTask();
                    // Arguments are the file path, its bare file name and the upload URL, in the
                    // order doInBackground reads them.
                    uploadTask.execute(mCurrentPhotoPath, getFileName(mCurrentPhotoPath),
                            "http://files.example/v1/accounts/upload");
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "头像上传失败", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uploads the chosen head photo in the background. On success, it drops the cached 80x80 image
     * and spreads the new head URL to user, the logged-in user and the shared member list.
     */
    public class UploadHeadTask extends AsyncTask<String, Void, UploadHeadJSONResponse> {

        @Override
        protected UploadHeadJSONResponse doInBackground(String... params) {
            String path = params[0];
            String fileName = params[1];
            String url = params[2];
            FamilyAPIClient client = new FamilyAPIClient();
            // The spinner and toast are posted to the UI thread because doInBackground runs off
            // it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.VISIBLE);
                    Toast.makeText(ModifyQunInfoActivity.this, "正在上传头像...", Toast.LENGTH_LONG).show();
                }
            });
            // The result is null or a response; onPostExecute treats null like a failed response.
            return client.uploadHead(url, path, fileName, user.id);
        }

        @Override
        protected void onPostExecute(UploadHeadJSONResponse result) {
            super.onPostExecute(result);

            if (result != null) {
                if (result.success) {
                    String key = User.getHeadURL(user.uHead, "80x80");
                    // Removes the cached thumbnail under the old head key, read before user is
                    // replaced, so the next load fetches the new image.
                    FamilyApp.imageCache.removeAnImageCacheByKey(key);
                    // From here on, user is the server's copy. A reply without one leaves user and
                    // the shared lists as they were, but the change still counts as made.
                    User u = result.getUser();
                    if (u != null) {
                        user = u;
                        // When the edited member is the logged-in user, that user's head and its
                        // saved copy are updated too.
                        if (user.id.equals(FamilyApp.me.id)) {
                            FamilyApp.me.uHead = user.uHead;
                            CommonUtil.saveLastLoginedUser(user, ModifyQunInfoActivity.this);
                        }
                        for (int i = 0; i < FamilyApp.familyMember.size(); i++) {
                            User temp = FamilyApp.familyMember.get(i);
                            if (temp.id.equals(user.id)) {
                                temp.uHead = user.uHead;
                                break;
                            }
                        }
                    }
                    isModifyed = true;
                    Toast.makeText(ModifyQunInfoActivity.this, "头像上传成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ModifyQunInfoActivity.this, "头像上传失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ModifyQunInfoActivity.this, "头像上传失败", Toast.LENGTH_SHORT).show();
            }
            // Hides the spinner on every outcome.
            progress.setVisibility(View.GONE);
        }
    }

}
