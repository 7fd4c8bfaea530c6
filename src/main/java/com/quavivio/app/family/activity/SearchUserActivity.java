/*
 * Lets the user look up another account by keyword, list the matches, and send a request to add
 * one of them as a family member. Searches and add requests go through a bound ServiceAdapter, and
 * its replies arrive in callback, chosen by request type. A search reply refills the shared result
 * list and opens ShakeActivity with the first match. An add reply either finishes the screen or
 * reports a failure. Each row's add button stores its request id in curAddFriList together with
 * the current search number, so callback can map a reply back to the row, and shaking the device
 * while this screen is visible vibrates and opens ShakeActivity.
 */
package com.quavivio.app.family.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.ImageFetcher;
import com.quavivio.app.family.util.ImageUtil;
import com.quavivio.app.family.util.ShakeHelper;
import com.quavivio.app.family.widget.AsynImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchUserActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback, View.OnClickListener, ShakeHelper.OnShakeListener {
	private final static String TAG = SearchUserActivity.class.getSimpleName();
	
	private ServiceAdapter mServiceAdapter;
	private EditText keywordEt;
	private Button searchBtn;
	private Button backBtn;
	private TextView myIdText;
	private List<User> searchUserList;
	private AddUserListAdapter searchUserListAdapter;
	private ListView searchUserListView;
	private boolean isChanged;
	
	// key: "<request id>=<search number>", value: list position of the user being added
	private HashMap<String,Integer> curAddFriList;
	/**
	 * Counts searches that were actually sent; it forms part of every curAddFriList key, and
	 * callback uses the value current when the reply arrives, not when the request was sent.
	 */
	private int currentSearchNum;
	private InputMethodManager imm;

	private ShakeHelper mShakeHelper;
	
	/**
	 * Vibrator pattern in milliseconds, alternating off and on and starting with a wait: 200 off,
	 * 150 on, 200 off, 100 on.
	 */
	private long[] pattern = {200,150,200,100};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_user1);
		
		mServiceAdapter = new ServiceAdapter(this, this);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initLayout();
		
		mShakeHelper = new ShakeHelper(this);
		mShakeHelper.setOnShakeListener(this);
		
		// Binding is asynchronous; until the service reports ready, search() and the add dialog's
		// confirm button do nothing.
		mServiceAdapter.doBindService();
		
		// Keeps the soft keyboard closed when the screen opens, even though the keyword field can
		// take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}

	private void initLayout() {
		backBtn = (Button)findViewById(R.id.backBtn);
		keywordEt = (EditText)findViewById(R.id.keyword);
		
		backBtn.setOnClickListener(this);
		
		searchBtn = (Button)findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
		
		myIdText = (TextView)findViewById(R.id.myId);
		myIdText.setText(FamilyApp.me.id);
		
		// Only ACTION_DOWN is handled, so one key press starts one search instead of a second on
		// key up; returning true consumes the key.
		keywordEt.setOnKeyListener( new EditText.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean processed = false;
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						// 触发小键盘搜索按钮
						case KeyEvent.KEYCODE_SEARCH:
							processed = true;
							search(keywordEt.getText().toString());
							break;
						// 触发虚拟键盘搜索按钮
						case KeyEvent.KEYCODE_ENTER:
							processed = true;
							search(keywordEt.getText().toString());
							break;
						default:
							break;
					}
				}
				return processed;
			}
		});
		// Covers soft keyboards that report an editor action instead of a key event;
		// IME_ACTION_NONE is accepted too, so keyboards without a search action still trigger the
		// search.
		keywordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean processed = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NONE) {
					processed = true;
					search(keywordEt.getText().toString());
				}
				return processed;
			}
		});
		
		searchUserListView = (ListView)findViewById(R.id.searchUserListView);
		// Removes fading edges, the selection highlight and dividers, so each row draws only its
		// own layout.
		searchUserListView.setFadingEdgeLength(0);
		searchUserListView.setCacheColorHint(Color.TRANSPARENT);
		searchUserListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		searchUserListView.setDividerHeight(0);
		
		// The adapter holds this same list instance, so callback refills it in place with clear
		// and addAll and then notifies the adapter, rather than replacing it.
		searchUserList = new ArrayList<User>();
		searchUserListAdapter = new AddUserListAdapter(this, searchUserList);
		searchUserListView.setAdapter(searchUserListAdapter);
		curAddFriList = new HashMap<String,Integer>();
	}

	/**
	 * msgwhat is the request id that addFamilyMember returned; requestType 1010 is a search reply
	 * and 1008 an add reply, and other types are ignored. Any exception, such as a failed cast of
	 * result.obj, is logged and not rethrown.
	 */
	@Override
	public void callback(int msgwhat, Result result) {
		try {
			if (result != null) {
				// An arg2 of -1 is treated as a network failure: a toast is shown and the rest of
				// the reply is ignored.
				if(result.arg2 == -1){
					Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
					return;
				}
				switch (result.requestType) {
				case 1010:
					if(result.obj != null){
						UserListJSONResponse resp = (UserListJSONResponse)result.obj;
						if(resp.success){
							searchUserList.clear();
							List<User> userList = (List<User>)resp.data;
							if(userList != null){
								searchUserList.addAll(userList);
								searchUserListAdapter.notifyDataSetChanged();
								
								// The keyboard is hidden before the next screen is launched on top
								// of this one.
								imm.hideSoftInputFromWindow(keywordEt.getWindowToken(), 0);
								
								Intent intent = new Intent(this, ShakeActivity.class);
								// Only the first match is passed, or null when the list is empty;
								// TYPE_SEARCH tells ShakeActivity that it was opened from a
								// search.
								intent.putExtra("DATA", (userList.size()>0?userList.get(0):null));
								intent.putExtra("TYPE_SEARCH", true);
								startActivity(intent);
							}
						}else{
							Toast.makeText(this, "查找失败:" + resp.msg, Toast.LENGTH_SHORT).show();
						}
					}
					break;
					
				case 1008:
					if(result.obj != null){
						JSONResponse resp = (JSONResponse)result.obj;
						if(resp.success){
							try {
								Toast.makeText(this, "已发送添加家人请求!", Toast.LENGTH_SHORT).show();
								// A successful add closes this screen right away.
								finish();
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							try {
								// Example: if addFamilyMember returned 7 while currentSearchNum
								// was 3, the key is "7=3"; an unknown key yields null, whose
								// unboxing to int throws and lands in the catch below.
								int position = curAddFriList.get(msgwhat+"="+currentSearchNum);
								User user = searchUserList.get(position);
								searchUserListAdapter.notifyDataSetChanged();
								
								Toast.makeText(this, "添加家人失败:"+resp.msg, Toast.LENGTH_LONG).show();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "on callback()", e);
		}
	}

	/**
	 * Nothing happens on connect; each action checks isServiceReady() itself.
	 */
	@Override
	public void serviceReady() {
		
	}

	
	
	/**
	 * Holds a row's child views and is stored on the row with setTag, so a recycled row skips
	 * findViewById.
	 */
	private class ViewHolder {
		AsynImageView userIv;
		TextView userNameTv;
		TextView userPhoneTv;
		TextView userIdTv;
		Button addFriendBtn;
	}
	public class AddUserListAdapter extends BaseAdapter {
		private Context context;
		private List<User> nearbyUserList;
		

		public AddUserListAdapter(Context context, List<User> nearbyUserList) {
			this.context = context;
			this.nearbyUserList = nearbyUserList;
		}

		@Override
		public int getCount() {
			return nearbyUserList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only a newly inflated row gets its own ImageFetcher; it rounds the avatar corners
			// with radius 8 and returns null for a missing or recycled bitmap.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.nearby_user_item, null);
				
				holder.userIv = (AsynImageView) convertView.findViewById(R.id.userIv);
				ImageFetcher fetcher = new ImageFetcher(context) {

					@Override
					public Bitmap processBitmap(Bitmap data) {
						Bitmap result = null;
						if(data != null && !data.isRecycled()){
							result = ImageUtil.toRoundCorner(data, 8);
						}
						return result;
					}};
				fetcher.setLoadingImage(R.drawable.explore_photo_placeholder);
				fetcher.setImageCache(FamilyApp.imageCache);
				holder.userIv.setFetcher(fetcher);
				holder.userNameTv = (TextView) convertView.findViewById(R.id.userNameTv);
				holder.userPhoneTv = (TextView) convertView.findViewById(R.id.userPhoneTv);
				holder.userIdTv = (TextView) convertView.findViewById(R.id.userIdTv);
				holder.addFriendBtn = (Button) convertView.findViewById(R.id.addFriendBtn);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final User user = nearbyUserList.get(position);

			holder.userIv.setImageCache(FamilyApp.imageCache);
			// The avatar URL is requested at the "80x80" size through the app-wide image cache.
			holder.userIv.loadImage(User.getHeadURL(user.uHead,"80x80"));
			// Tapping the avatar opens ProfileActivity with this row's User as an extra.
			holder.userIv.setOnClickListener(new View.OnClickListener(){

	                @Override
	                public void onClick(View v) {
		                Intent intent = new Intent(context, ProfileActivity.class);
		                intent.putExtra("com.quavivio.app.family.CLICKED_USER", user);
		                context.startActivity(intent);
	                }});
			
			holder.userNameTv.setText(user.userName);
			holder.userIdTv.setText(user.id);
			holder.userPhoneTv.setText(user.qun_phone_num);

			// hide the add button for users who are already family members
			holder.addFriendBtn.setVisibility(View.VISIBLE);
			// The button is set back to VISIBLE first because a recycled row may have been hidden
			// for a different user; the loop stops at the first family member whose id matches.
			for(int i = FamilyApp.familyMember.size()-1; i>=0; i--){
				if(FamilyApp.familyMember.get(i).id.equals(user.id)){
					holder.addFriendBtn.setVisibility(View.GONE);
					break;
				}
			}
			holder.addFriendBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// position is captured from getView, and the list may have been refilled by a
					// newer search before this click runs.
					User user = searchUserList.get(position);
					
					Dialog dialog = 
							new AlertDialog.Builder(SearchUserActivity.this)
									.setTitle("将[" + user.userName + "]添加到家人里")
									.setNegativeButton("取消", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									})
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// The size check guards against the list having shrunk
											// while the dialog was open; the returned request id
											// is stored with the row position so callback can find
											// the row.
											if (mServiceAdapter.isServiceReady() && FamilyApp.me != null) {
												Toast.makeText(SearchUserActivity.this, "正在发送请求…", Toast.LENGTH_SHORT).show();
												if(position < searchUserList.size()){
													curAddFriList.put(mServiceAdapter.addFamilyMember(searchUserList.get(position).id)+"="+currentSearchNum, position);
												}
											}
										}
									}).create();
					dialog.show();
				}
			});
			return convertView;
		}

	}

	/**
	 * An empty keyword only shows a hint. Otherwise, when the service is ready, pending add
	 * mappings are dropped and the search number is bumped before the request is sent; a search
	 * made while the service is not ready is dropped without any message.
	 */
	private void search(String keyword) {
		if (CommonUtil.isEmptyString(keyword)) {
			Toast.makeText(this, "请输入要查找的用户账号", Toast.LENGTH_SHORT).show();
		} else {
			if (mServiceAdapter.isServiceReady()) {
				curAddFriList.clear();
				++currentSearchNum;
				Toast.makeText(this, "正在查询…", Toast.LENGTH_SHORT).show();
				mServiceAdapter.searchUsers("",keyword, 0, 10);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Shake detection runs only while the screen is in the foreground; it is started here and
		// stopped in onPause.
		mShakeHelper.start();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		mShakeHelper.stop();
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.backBtn:
				// The caller gets RESULT_OK only when isChanged is true; otherwise it receives the
				// default result.
				if (isChanged) {
					setResult(RESULT_OK);
				}
				finish();
				break;
				
			case R.id.searchBtn:
				search(keywordEt.getText().toString());
				break;
		}
	}

	@Override
	public void onBackPressed() {
		if (isChanged) {
			setResult(RESULT_OK);
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if(mServiceAdapter != null){
			mServiceAdapter.doUnbindService();
		}
		
		// The shake helper is stopped here as well as in onPause.
		mShakeHelper.stop();
		
		super.onDestroy();
	}

	@Override
	public void onShake() {
		Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// A repeat index of -1 plays the pattern once without looping.
		vib.vibrate(pattern, -1);
		
		startActivity(new Intent(this, ShakeActivity.class));
	}
}
