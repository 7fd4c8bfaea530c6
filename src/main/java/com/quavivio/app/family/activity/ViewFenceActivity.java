/*
 * Shows one fence, read from the intent extra "FENCE", on a map, and lists its members with two
 * check boxes each, bound to the member's sosIn and sosOut flags. onCreate reads the fence, binds
 * the service adapter and builds the overlays and the list. Once the service reports ready,
 * serviceReady asks for the fence's members, and callback fills the shared list field that the
 * inner adapter reads. Toggling a box writes the flag back into that member and sends the member's
 * whole setting through applyFence. The submit button opens ModifyFenceActivity, and
 * onActivityResult redraws both overlays and recentres on the returned fence.
 */
package com.quavivio.app.family.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.ExMapActivity;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Fence;
import com.quavivio.app.family.bean.FenceMember;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.map.bmap.FenceGeoOverlay;
import com.quavivio.app.family.map.bmap.FenceOverlay;
import com.quavivio.app.family.parse.FenceMemberListJSONResponse;
import com.quavivio.app.family.parse.JSONResponse;
import com.quavivio.app.family.service.ServiceAdapter;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.LatLonUtil;
import com.quavivio.app.family.widget.AsynImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ViewFenceActivity extends ExMapActivity implements View.OnClickListener,ServiceAdapter.ServiceAdapterCallback
{
	private static final String TAG = ViewFenceActivity.class.getSimpleName();
	
	private ProgressBar progress;
	private Button backBtn;
	private Button submitBtn;
	
	private BMapManager mBMapMan = null;
	private MapView mMapView;
	private ServiceAdapter mServiceAdapter;
	private FenceOverlay mFenceOverlay;
	private FenceGeoOverlay mFenceGeoOverlay;
	
	/**
	 * Map centre and zoom captured in onStop and put back in onRestart.
	 */
	private GeoPoint center;
	private int zoomLevel;
	
	private Fence fence;
	private ArrayList<FenceMember> list;
	private FenceSettingAdaper adapter;
	private ListView mListView;
	
	/**
	 * Requests left for the member list; each response that arrives without a body uses one up
	 * (see callback).
	 */
	private int tryTimes = 3;
	
	// Online members first
	private Comparator<FenceMember> comparator = new Comparator<FenceMember>(){
		@Override
		public int compare(FenceMember f1, FenceMember f2) {
			// Returns -1 only when f1 is online and f2 is not, 0 when both share the same online
			// state, and 1 otherwise. Ties return 0 and Collections.sort is stable, so members
			// keep their prior order within each group.
			return (f1.user.online && !f2.user.online) ? -1 : (f1.user.online == f2.user.online ? 0 : 1);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_fence);
		
		// The fence must be present: initLayout, serviceReady and the row listeners dereference it
		// without a null check.
		fence = (Fence)getIntent().getSerializableExtra("FENCE");
		
		// The member request is not sent here; it waits until the adapter calls serviceReady.
		mServiceAdapter = new ServiceAdapter(this,this);
		mServiceAdapter.doBindService();
		
		mBMapMan = FamilyApp.mApp.getBMapMan();
		
		initLayout();
		
		// Created after initLayout, which is what assigns mListView.
		adapter = new FenceSettingAdaper();
		mListView.setAdapter(adapter);
	}
	
	private void initLayout() 
	{
		progress = (ProgressBar)findViewById(R.id.progress);
		
		submitBtn = (Button)findViewById(R.id.submit_button);
		submitBtn.setOnClickListener(this);
		backBtn = (Button)findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.getController().setZoom(16.0f);
		
		final GeoPoint gp = LatLonUtil.fromWgs84ToBaidu(fence.lat, fence.lng);
		
		Handler mHandler = new Handler();
		// Pans to the fence 400 ms after setup, posted through a Handler on the main thread.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mMapView.getController().animateTo(gp);
			}
		}, 400);
		
		Drawable penceMarker = getResources().getDrawable(R.drawable.pin);
        // The marker needs explicit bounds, here its intrinsic size, before the overlay can draw
        // it.
        penceMarker.setBounds(0, 0, penceMarker.getIntrinsicWidth(),
            		penceMarker.getIntrinsicHeight());
        mFenceOverlay = new FenceOverlay(penceMarker, this, mMapView);
        
        mFenceGeoOverlay = new FenceGeoOverlay(mMapView);
        
        // Both overlays get the same one-element list, so the marker and the area show only this
        // fence; onActivityResult repeats this with the edited fence.
        ArrayList<Fence> list = new ArrayList<Fence>();
        list.add(fence);
        mFenceOverlay.setFenceList(list);
        mFenceGeoOverlay.setFenceGeoList(list);
        
        mMapView.getOverlays().add(mFenceOverlay);
        mMapView.getOverlays().add(mFenceGeoOverlay);
        
        mListView = (ListView)findViewById(R.id.list);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// The map view follows the activity lifecycle; this and the next three overrides forward
		// the matching call to it.
		mMapView.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		mMapView.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    mMapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onDestroy()
	{
		// Tears down in reverse of setup: service binding, overlays, then the map view itself, all
		// before super.onDestroy.
		mServiceAdapter.doUnbindService();
        mMapView.getOverlays().clear();
        if (mFenceOverlay != null)
        {
        	mFenceOverlay.destroy();
        }
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.back_button:
			finish();
			break;
		case R.id.submit_button:
			Intent intent = new Intent(this, ModifyFenceActivity.class);
			intent.putExtra("FENCE", fence);
			// 1017 must match the request code checked in onActivityResult.
			startActivityForResult(intent, 1017);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void callback(int messageId, Result result)
	{
		try
		{
			if (result != null)
			{
				// arg2 of -1 marks a failed request of any type: the spinner is hidden and a
				// network-error toast is shown.
				if (result.arg2 == -1)
				{
					progress.setVisibility(View.GONE);
					Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					switch(result.requestType)
					{
					// Member-list response; its body is cast to FenceMemberListJSONResponse.
					case 1032:
						if (result.obj != null)
						{
							progress.setVisibility(View.GONE);
							FenceMemberListJSONResponse resp = (FenceMemberListJSONResponse)result.obj;
							if (resp.success)
							{
								list = (ArrayList<FenceMember>) resp.data;
								if (list != null)
								{
									// Move the current user to the top before sorting
									for(int i = 0; i < list.size(); i++)
									{
										FenceMember f = list.get(i);
										if (f.user.id.equals(FamilyApp.me.id))
										{
											// Stopping after the first match matters, because the
											// list is edited in place while it is being walked.
											list.remove(i);
											list.add(0, f);
											break;
										}
									}
									// Example: [A offline, me online, B online] becomes [me, A,
									// B], then sorts to [me, B, A]. The stable sort keeps me ahead
									// of other members who share my online state.
									Collections.sort(list, comparator);
								}
								// Runs even when data is null; getCount then reports no rows.
								adapter.notifyDataSetChanged();
							}
							else
							{
								Toast.makeText(this, "获取安全区域成员失败:"+resp.msg, Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							// With tryTimes at 3, a first empty body leaves 2 and retries, and a
							// second leaves 1 and retries. A third reaches 0 and gives up, so
							// three requests are made in total.
							if (--tryTimes>0)
							{
								mServiceAdapter.getFenceMember(fence.id);
							}
							else
							{
								progress.setVisibility(View.GONE);
								Toast.makeText(this, "获取安全区域成员失败!", Toast.LENGTH_SHORT).show();
							}
						}
						break;
					// Response cast to JSONResponse; only a failure is reported, and neither the
					// check box nor the member flag is rolled back.
					case 1029:
						if (result.obj != null)
						{
							JSONResponse resp = (JSONResponse)result.obj;
							if (!(resp != null && resp.success))
							{
								Toast.makeText(this, "应用安全区域失败!", Toast.LENGTH_SHORT).show();
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception here, such as a failed cast, is only logged.
			Log.e(TAG, "on callback()", e);
		}
	}

	@Override
	public void serviceReady()
	{
		progress.setVisibility(View.VISIBLE);
		// First member request; later ones come only from the retry path in callback.
		mServiceAdapter.getFenceMember(fence.id);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK with request code 1017 replaces fence; any other result leaves the map as
		// it was.
		if (resultCode == RESULT_OK && requestCode == 1017)
		{
			fence = (Fence)data.getSerializableExtra("FENCE");
	        ArrayList<Fence> list = new ArrayList<Fence>();
	        list.add(fence);
	        mFenceOverlay.setFenceList(list);
	        mFenceGeoOverlay.setFenceGeoList(list);
	        
	        GeoPoint gp = LatLonUtil.fromWgs84ToBaidu(fence.lat, fence.lng);
			mMapView.getController().animateTo(gp);
		}
	}
	
    @Override
    protected void onStop()
    {
        super.onStop();
        // Saved for onRestart; the zoom level is truncated to an int.
        center = mMapView.getMapCenter();
        zoomLevel = (int) mMapView.getZoomLevel();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        mMapView.getController().setCenter(center);
        // Steps to a neighbouring level and then sets the saved one: 16 gives 15 then 16, and 3
        // gives 4 then 3. The final call always leaves the saved level.
        if (zoomLevel > 3 && zoomLevel <= 18)
        {
        	mMapView.getController().setZoom(zoomLevel-1);
        }
        else
        {
        	mMapView.getController().setZoom(zoomLevel+1);
        }
		mMapView.getController().setZoom(zoomLevel);
    }
	
	/**
	 * Reads the activity's list field directly, so callback must call notifyDataSetChanged after
	 * replacing it; a null list shows no rows.
	 */
	public class FenceSettingAdaper extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return list == null ? 0 : list.size();
		}

		@Override
		public FenceMember getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Rows are reused: child views are looked up once and kept as the row's tag.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ViewFenceActivity.this).inflate(R.layout.member_item, null);
				holder.header = (AsynImageView)convertView.findViewById(R.id.head);
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.sosIn = (CheckBox)convertView.findViewById(R.id.inSos);
				holder.sosOut = (CheckBox)convertView.findViewById(R.id.outSos);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Final so that the listeners below can change this member's flags.
			final FenceMember m = getItem(position);
			holder.header.setImageCache(FamilyApp.imageCache);
			holder.header.setLoadingBitmap(R.drawable.explore_photo_placeholder);
			// The avatar is requested at 80x80 through the shared image cache, with a placeholder
			// shown while it loads.
			holder.header.loadImage(User.getHeadURL(m.user.uHead, "80x80"));
			
			// qun_remark, when not empty, is shown instead of userName.
			if (CommonUtil.isEmptyString(m.user.qun_remark))
			{
				holder.name.setText(m.user.userName);
			}
			else
			{
				holder.name.setText(m.user.qun_remark);
			}
			
			// A recycled row still holds the listeners of its former member, which must not see
			// this member's flags being set.
			holder.sosIn.setOnCheckedChangeListener(null);
			holder.sosOut.setOnCheckedChangeListener(null);
			// The state is set while no listener is attached, so filling a row sends no request.
			holder.sosIn.setChecked(m.sosIn);
			holder.sosIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					m.sosIn = isChecked;
					// The request carries the member's full setting as id,in,out: user id 42 with
					// only the in box checked gives "42,1,0".
					String fence_info = m.user.id +"," +(m.sosIn ? 1 : 0) +"," +(m.sosOut ? 1 : 0);
					mServiceAdapter.applyFence(fence.id, fence_info);
				}
			});
			
			holder.sosOut.setChecked(m.sosOut);
			holder.sosOut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Same format, with the out flag changed: checking out for that member gives
					// "42,1,1".
					m.sosOut = isChecked;
					String fence_info = m.user.id +"," +(m.sosIn ? 1 : 0) +"," +(m.sosOut ? 1 : 0);
					mServiceAdapter.applyFence(fence.id, fence_info);
				}
			});
			
			return convertView;
		}
		
		private class ViewHolder
		{
			public AsynImageView header;
			public TextView name;
			public CheckBox sosIn;
			public CheckBox sosOut;
		}
	}
}
