/*
 * Lets the user change only the remark name of a family member, sending it with the member's
 * current phone number through the bound ServiceAdapter. The reply arrives in callback; on
 * success, the new remark is written into user and returned to the caller inside the launching
 * extras. The adapter is bound in onCreate and unbound in onDestroy.
 */
package com.quavivio.app.family.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.parse.JSONResponse;
import com.quavivio.app.family.service.ServiceAdapter;

/**
 * 修改备注名
 */
public class ModifyRemarkNameActivity extends ExActivity implements View.OnClickListener,
        ServiceAdapter.ServiceAdapterCallback {
    private User user;
    /**
     * Launch extras, kept so setResult can return them with the updated user under the same key.
     */
    private Bundle bundle;
    private EditText content;
    private Button sendBtn;
    private ServiceAdapter mServiceAdapter;

    /**
     * Set only after a successful update; back navigation returns a result only when it is true.
     */
    private boolean isModifyed = false;

    private TextView titleTv;
    private Button backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_modify_nickname);
        bundle = getIntent().getExtras();
        user = (User) bundle.getSerializable("com.quavivio.app.family.CLICKED_USER");

        initLayout();

        content.setHint("请输入备注名");
        titleTv.setText("修改备注名");
        content.setText(user.qun_remark);
        // The remark's length is only read when a remark exists; the cursor goes to the end of the
        // text.
        if (user.qun_remark != null)
            content.setSelection(user.qun_remark.length());

        mServiceAdapter = new ServiceAdapter(this, this);
        mServiceAdapter.doBindService();
    }

    private void initLayout() {
        content = (EditText) findViewById(R.id.content);
        sendBtn = (Button) findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(this);
        titleTv = (TextView) findViewById(R.id.titleTv);
        backBtn = (Button) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.backBtn:
            if (isModifyed) {
                setResult();
            }
            finish();
            break;
        case R.id.sendBtn:
            String input = content.getText().toString();
            // Sends only when the text differs from the stored remark; the input stays locked
            // until callback runs.
            if (!input.equals(user.qun_remark)) {
                sendBtn.setEnabled(false);
                content.setEnabled(false);
                // The phone number is sent unchanged, because the same update call carries both
                // fields.
                mServiceAdapter.updateMemoAndPhone(user.id, input, user.qun_phone_num);
            }
            break;
        }
    }

    @Override
    public void callback(int messageId, Result result) {
        if (result != null) {
            // On a network failure, unlocks the input so the user can retry.
            if (result.arg2 == -1) { // 网络不好
                sendBtn.setEnabled(true);
                content.setEnabled(true);
                Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
            } else {
                switch (result.requestType) {
                case 1021:
                    sendBtn.setEnabled(true);
                    content.setEnabled(true);
                    if (result.obj != null) {
                        JSONResponse resp = (JSONResponse) result.obj;
                        if (resp != null) {
                            if (resp.success) {
                                isModifyed = true;
                                // Stores the submitted remark before setResult so the caller gets
                                // it.
                                user.qun_remark = content.getText().toString();
                                setResult();
                                finish();
                            } else {
                                isModifyed = false;
                                Toast.makeText(this, "修改昵称失败:" + resp.msg, Toast.LENGTH_SHORT).show();
                            }
                        } else
                            Toast.makeText(this, "修改昵称失败", Toast.LENGTH_SHORT).show();
                    }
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

    private void setResult() {
        Intent intent = new Intent();
        // Writes into the launch extras, so every other extra the caller sent is returned as well.
        bundle.putSerializable("com.quavivio.app.family.CLICKED_USER", user);
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mServiceAdapter != null) {
            mServiceAdapter.doUnbindService();
            mServiceAdapter = null;
        }
    }
}
