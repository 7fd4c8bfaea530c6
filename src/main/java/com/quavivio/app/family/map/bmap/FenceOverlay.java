/*
 * Shows a list of fences as markers on a map overlay, plus one popup that gives the name and
 * radius of the tapped fence. setFenceList rebuilds everything: it converts each fence's WGS84
 * position to a map GeoPoint, wraps it in a FenceOverlayItem and adds it both to mGeoList and to
 * the overlay. createItem and the item tap handler both look up mGeoList by index, so that list
 * must stay in the same order as the overlay's items. The popup is added to the map view once, in
 * the constructor. Tapping an item moves the popup there and binds its click to the listener;
 * tapping elsewhere hides it.
 */
package com.quavivio.app.family.map.bmap;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Fence;
import com.quavivio.app.family.util.LatLonUtil;

import java.util.ArrayList;
import java.util.List;

public class FenceOverlay extends ItemizedOverlay<FenceOverlayItem> {
	private MapView mMapView;
	private ArrayList<Fence> fenceList = new ArrayList<Fence>();//初始数据源集合
	private List<FenceOverlayItem> mGeoList = new ArrayList<FenceOverlayItem>();//实际数据源集合
	private Drawable marker;
	private Paint mPaint;
	private Paint mPaint2;
	private View popView;

	private TextView nameTv;
	private TextView radiusTv;
	private View popContent;

	public FenceOverlay(Drawable marker, Context context, MapView mapView) {
		super(marker, mapView);
		this.marker = marker;
		this.mMapView = mapView;

		mPaint = new Paint();
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setColor(0x88DAE6C0);

		mPaint2 = new Paint();
		mPaint2.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint2.setStyle(Paint.Style.STROKE);
		mPaint2.setColor(0xff7eb54a);
		mPaint2.setStrokeWidth(3);
		
		// The popup is inflated without a parent and added to the map with a null GeoPoint, so it
		// has no position until an item tap moves it.
		popView = LayoutInflater.from(context).inflate(R.layout.popview_pence, null);
		mMapView.addView(popView//
				, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT //
						, null, MapView.LayoutParams.BOTTOM_CENTER));
		nameTv = (TextView) popView.findViewById(R.id.nameTv);
		radiusTv = (TextView) popView.findViewById(R.id.radiusTv);
		popContent = popView.findViewById(R.id.pop_content);
	}

	public void showPopup(boolean iShow){
		if(iShow){
			popView.setVisibility(View.VISIBLE);
		}else{
			popView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected FenceOverlayItem createItem(int i) {
		return mGeoList.get(i);
	}

	// ///////////////////////////////////////////////////////
	// ///////////////方法定义////////////////////////////////
	// ///////////////////////////////////////////////////////
	public ArrayList<Fence> getFenceList() {
		return fenceList;
	}

	public void setFenceList(ArrayList<Fence> fenceList) {
		// A null list leaves the fences, items and map unchanged.
		if (fenceList != null) {
			// A copy, since the caller may pass back the list that getFenceList returns.
			fenceList = new ArrayList<Fence>(fenceList);
			// Clearing is safe even when the caller passes back the getFenceList list, because the
			// loop and addAll read the copy.
			this.fenceList.clear();
			// Removes the old items from the overlay so the tap indexes it reports start again at
			// zero, like mGeoList.
			this.removeAll();
			this.fenceList.addAll(fenceList);
			mGeoList.clear();
			for (Fence f : fenceList) {
				// Fences are stored in WGS84 and must be converted before they can be placed on
				// this map.
				GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(f.lat, f.lng);
				FenceOverlayItem item = new FenceOverlayItem(f, mGeoPoint, f.name, "");
				mGeoList.add(item);
				this.addItem(item);
			}
			// Redraws the map so the new markers appear.
			mMapView.refresh();
		}
	}

	/**
	 * Empties both backing lists; items already given to addItem stay in the overlay's own list.
	 */
	public void destroy() {
		if (mGeoList != null){
			mGeoList.clear();
		}
		if(fenceList != null){
			fenceList.clear();
		}
	}

	/**
	 * 点在覆盖物外面，隐藏PopView
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		popView.setVisibility(View.GONE);
		return super.onTap(point, mapView);
	}

	/*
	 * 点击覆盖物，显示PopView
	 */
	@Override
	public boolean onTap(final int i) {
		// i indexes mGeoList, the same list createItem reads, so it names the fence behind the
		// tapped marker.
		try {
			Fence f = mGeoList.get(i).getFence();
			GeoPoint p = LatLonUtil.fromWgs84ToBaidu(f.lat, f.lng);
			mMapView.updateViewLayout(popView//移到指定GeoPoint处
					, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT//
							, p, MapView.LayoutParams.BOTTOM_CENTER));
			nameTv.setText(f.name);
			// For example, a radius of 500 is shown as "半径:500米".
			radiusTv.setText("半径:" + f.radius + "米");
			// The listener is replaced on every tap, so the captured index i always belongs to the
			// most recently tapped fence.
			popContent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The listener is read when the popup is clicked, not when the fence is
					// tapped, so one set after the tap is still called.
					if (listener != null) {
						listener.onClick(popView, i);
					}
					
				}
			});
			popView.setVisibility(View.VISIBLE);
			mMapView.refresh();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * May be null, in which case clicks on the popup do nothing.
	 */
	private OnPopViewClickListener listener;

	public OnPopViewClickListener getOnPopViewClickListener() {
		return listener;
	}

	public void setOnPopViewClickListener(OnPopViewClickListener listener) {
		this.listener = listener;
	}

	/**
	 * view is the shared popup view, and position is the index of the tapped fence in mGeoList.
	 */
	public static interface OnPopViewClickListener {
		public void onClick(View view, int position);
	}
}
