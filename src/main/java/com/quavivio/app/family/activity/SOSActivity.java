/*
 * Shows a paged list of alarm messages as chat bubbles and opens a detail screen for a tapped one.
 * Pages come through a ServiceAdapter bound in onCreate. serviceReady asks for the first page, and
 * the scroll listener asks for each next page keyed on the sysTime of the last loaded item.
 * callback appends each reply to sosList, which SOSAdapter renders. mIsLoadingMore and the
 * footer's visibility together keep at most one page request pending, and opening or re-entering
 * the screen resets FamilyApp.newSosCount to zero.
 */
package com.quavivio.app.family.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.bean.Sos;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.parse.SosJSONResponse;
import com.quavivio.app.family.service.ServiceAdapter;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.ImageFetcher;
import com.quavivio.app.family.util.ImageUtil;
import com.quavivio.app.family.util.TimeUtil;
import com.quavivio.app.family.widget.AsynImageView;

import java.util.ArrayList;
import java.util.List;

public class SOSActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback, View.OnClickListener {
	
	private static final String TAG = SOSActivity.class.getSimpleName();
	/**
	 * Page size for every alarm request; a reply with fewer items than this is taken as the last
	 * page.
	 */
	private static final int REQ_SIZE = 15;
	
	private ListView listView;
	private Button backBtn;
	
	/**
	 * Shared by the adapter, the click handler and the paging logic; it is only appended to,
	 * except that a refresh or onDestroy clears it.
	 */
	private List<Sos> sosList = new ArrayList<Sos>();
	private SOSAdapter adapter;
	private ServiceAdapter mServiceAdapter;
	private View footerView;
	private int mCurrentScrollState;
	/**
	 * Set true when a page request is sent and false when a reply or a network error arrives, so
	 * scrolling while a request is pending sends no duplicate.
	 */
	private boolean mIsLoadingMore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sos);
		FamilyApp.newSosCount = 0;
		
		mServiceAdapter = new ServiceAdapter(this, this);
		
		initLayout();
		
		adapter = new SOSAdapter();
		
    	// The footer is added before setAdapter(), which older ListView versions require. It stays
    	// hidden except while a page request is pending, and is no item: tapping it does nothing.
    	footerView = LayoutInflater.from(this).inflate(R.layout.load_more_footer, null);
    	footerView.setVisibility(View.GONE);
		listView.setFooterDividersEnabled(false);
		listView.addFooterView(footerView, null, false);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int postion, long row) {
				Intent intent = new Intent();
				intent.putExtra("VIBRATE", false);
				intent.putExtra("MESSAGE", true);
				// Position indexes sosList directly, which holds because the footer is added as
				// not selectable and there is no header. Alarm type 9 opens SOSLocationActivity
				// and any other type opens CheckInActivity; both get VIBRATE false and MESSAGE
				// true.
				if(sosList.get(postion).alarm_type==9){
					intent.setClass(SOSActivity.this, SOSLocationActivity.class);
				}else{
					intent.setClass(SOSActivity.this, CheckInActivity.class);
				}
				
				intent.putExtra("SOS", sosList.get(postion));
				startActivity(intent);
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mCurrentScrollState = scrollState;
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True once the last row is on screen, e.g. firstVisibleItem 10, visibleItemCount
				// 6 and totalItemCount 16 give 16 >= 16.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
				
				// onScroll also runs after layout changes such as notifyDataSetChanged, so the
				// non-idle check limits requests to a user scroll; an empty list sends nothing
				// here because the first page comes from serviceReady.
				if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE && sosList != null && sosList.size()>0) {
					mIsLoadingMore = true;
					footerView.setVisibility(View.VISIBLE);
					// The last loaded item's sysTime is the paging cursor for the next request.
					long pagetime = sosList.get(sosList.size()-1).sysTime;
					mServiceAdapter.getAlarmList("", 1, REQ_SIZE, pagetime);
				}
			}
		});
		
		// No request is sent here; the first page is requested from serviceReady.
		mServiceAdapter.doBindService();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		FamilyApp.newSosCount = 0;
		// A REFRESH extra requests the first page again, in place of the loaded items.
		boolean isRefresh = intent.getBooleanExtra("REFRESH", false);
		if(isRefresh){
			sosList.clear();
			adapter.notifyDataSetChanged();
			// Sends the same first-page request that serviceReady sends.
			serviceReady();
		}
	}
	
	private void initLayout() {
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list);
	}
	
	@Override
	public void callback(int messageId, Result result) {
		if (result != null) {
			try {
				// arg2 of -1 is reported as a network error, and the reply is not processed
				// further; a pending page request is over, so the next scroll may request again.
				if(result.arg2==-1){
					footerView.setVisibility(View.GONE);
					mIsLoadingMore = false;
					Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
					return;
				}
				switch (result.requestType) {
				case 1024: {
					// Loading state is cleared before parsing, so a failed page, or a reply
					// without an object, still lets the next scroll request again.
					footerView.setVisibility(View.GONE);
					mIsLoadingMore = false;
					if (result.obj != null) {
						SosJSONResponse resp = (SosJSONResponse) result.obj;
						if (resp.success) {
							List<Sos> list = (List<Sos>) resp.data;
							if(list!=null){
								// Rows are appended in reply order, so each later page lands below
								// the items already shown.
								sosList.addAll((List<Sos>) resp.data);
								adapter.notifyDataSetChanged();
								// For example a page of 7 items, fewer than 15, ends paging: the
								// scroll listener and the footer are removed, so no further page
								// requests are made.
								if(list.size()<REQ_SIZE){
									listView.setOnScrollListener(null);
									listView.removeFooterView(footerView);
								}
							}
						} else {
							Toast.makeText(this, "获取历史消息失败:" + resp.msg, Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
	
				default:
					break;
				}
			} catch (Exception ex) {
				Log.e(TAG, "on callback()", ex);
			}
		}
	}
	
	@Override
	public void serviceReady() {
		// First page: second argument 0 and page time 0, unlike the page requests in onScroll,
		// which pass 1 and the last item's sysTime.
		mServiceAdapter.getAlarmList("", 0, REQ_SIZE, 0);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backBtn) {
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		sosList.clear();
		super.onDestroy();
	}
	
	/**
	 * Renders sosList as bubbles; alarms whose user id equals FamilyApp.me.id go on the right, all
	 * others on the left.
	 */
	public class SOSAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return sosList == null ? 0 : sosList.size();
		}

		@Override
		public Sos getItem(int pos) {
			return sosList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Ids are positions, so they do not stay with an item across a refresh.
			return pos;
		}

		@Override
		public View getView(int pos, View contentView, ViewGroup parent) {
			ViewHolder holder;
			// Each newly inflated row gets its own ImageFetcher sharing FamilyApp.imageCache;
			// recycled rows get theirs back through the ViewHolder tag.
			if (contentView == null) {
				holder = new ViewHolder();
				contentView = LayoutInflater.from(SOSActivity.this).inflate(R.layout.sos_item, null);
				
				holder.name = (TextView) contentView.findViewById(R.id.name);
				holder.date = (TextView) contentView.findViewById(R.id.date);
				holder.content = (TextView) contentView.findViewById(R.id.content);
				
				holder.userIvContainer = contentView.findViewById(R.id.userIvContainer);
				holder.bubble = contentView.findViewById(R.id.bubble);
				holder.userIv = (AsynImageView) contentView.findViewById(R.id.userIv);
				ImageFetcher fetcher = new ImageFetcher(SOSActivity.this) {
					
					@Override
					public Bitmap processBitmap(Bitmap data) {
						// Avatars get rounded corners of radius 8; a null or recycled bitmap
						// yields null instead.
						return ((data != null && !data.isRecycled())) ? ImageUtil.toRoundCorner(data, 8) : null;
					}
				};
				
	            fetcher.setLoadingImage(R.drawable.explore_photo_placeholder);
	            fetcher.setImageCache(FamilyApp.imageCache);
	            holder.userIv.setFetcher(fetcher);
	            contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			
			Sos sos = sosList.get(pos);
			if(sos.user!=null){
				if (CommonUtil.isEmptyString(sos.user.qun_remark)) {
					holder.name.setText(sos.user.userName);
				} else {
					holder.name.setText(sos.user.qun_remark);
				}
			}
			// Rows are recycled, so the avatar container is removed and re-added on every bind:
			// appended last for the current user's alarms, inserted at index 0 for others.
			ViewGroup parentView = (ViewGroup) contentView;
			if (sos.user != null && sos.user.id.equals(FamilyApp.me.id)) {
				parentView.removeView(holder.userIvContainer);
				parentView.addView(holder.userIvContainer);
				
				// The bubble background depends on alarm type 14, 9 or any other value, combined
				// with the side chosen above.
				if(sos.alarm_type==14){
					holder.bubble.setBackgroundResource(R.drawable.bubble_checkin_right);
				}else if(sos.alarm_type==9){
					holder.bubble.setBackgroundResource(R.drawable.bubble_sos_right);
				}else{
					holder.bubble.setBackgroundResource(R.drawable.bubble_fence_right);
				}
			}else{
				parentView.removeView(holder.userIvContainer);
				parentView.addView(holder.userIvContainer, 0);
				
				if(sos.alarm_type==14){
					holder.bubble.setBackgroundResource(R.drawable.bubble_checkin_left);
				}else if(sos.alarm_type==9){
					holder.bubble.setBackgroundResource(R.drawable.bubble_sos_left);
				}else{
					holder.bubble.setBackgroundResource(R.drawable.bubble_fence_left);
				}
			}
			
			holder.content.setText(sos.content);
			
			holder.date.setText(TimeUtil.getRelativeTime2(sos.sysTime));
			
			// A missing user passes null as the head value, and "80x80" is passed as the size
			// argument.
			holder.userIv.loadImage(User.getHeadURL(sos.user == null ? null : sos.user.uHead, "80x80"));
			
			return contentView;
		}

		class ViewHolder {
			public TextView name;
			public TextView date;
			public TextView content;
			
			public View userIvContainer;
			public View bubble;
			public AsynImageView userIv;
		}
	}
	
}
