/*
 * Shows up to TYPE_SIZE search results as tappable markers on a map, with one shared popup view
 * for details. For each result, setPois borrows a PoiInfo and a PoiOverlayItem from soft-reference
 * pools and fills them. It adds each item both to mGeoList and to the base overlay. size() and
 * createItem read mGeoList, so the two must stay in step. Tapping an item moves the popup to that
 * item's point and fills its text; tapping elsewhere hides it. clear() hands the pooled objects
 * back and empties mGeoList.
 */
package com.quavivio.app.family.map.bmap;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.R;
import com.quavivio.app.family.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;

/**
 * Single-type variant: POIs from getAllPoi are shown with one marker, chosen by the type argument.
 */
public class SingleTypePOIOverlay extends ItemizedOverlay<PoiOverlayItem> {
	/**
	 * The tag takes POIOverlay's name, so log lines from both classes share one tag.
	 */
	private static final String TAG = POIOverlay.class.getSimpleName();
	/**
	 * Items currently shown, in the order they were added. createItem and onTap index into it with
	 * the base overlay's index.
	 */
	private List<PoiOverlayItem> mGeoList = new ArrayList<PoiOverlayItem>();

	private Drawable mMarker;
	private Context mContext;
	private MapView mMapView;

	/* common */
	public static int TYPE_SIZE = 20;//最多显示20个

	// Poi
	private Drawable mHMarker;
	/**
	 * Police marker; mHMarker holds the hospital one. Both are loaded once and shared by every
	 * item of that type.
	 */
	private Drawable mPMarker;
	private MKPoiResult pois;
	private View popupView;
	private TextView addressView;
	private TextView nameView;
	private TextView phoneView;
	
	/*recycle*/
	private SoftReferenceObjectPool<PoiInfo> poiPool = new SoftReferenceObjectPool<PoiInfo>(new BasePoolableObjectFactory<PoiInfo>(){
		@Override
		public PoiInfo makeObject() throws Exception {
			// Called by the pool when it has no idle PoiInfo to hand out.
			return new PoiInfo();
		}
	});
	/*recycle*/
	private SoftReferenceObjectPool<PoiOverlayItem> overLayPool = new SoftReferenceObjectPool<PoiOverlayItem>(new BasePoolableObjectFactory<PoiOverlayItem>(){
		@Override
		public PoiOverlayItem makeObject() throws Exception {
			// Blank item: its marker, POI and point are all replaced in setPois before the item is
			// added.
			return new PoiOverlayItem(null, new GeoPoint(0, 0), "", "");
		}
	});

	public SingleTypePOIOverlay(Drawable marker, Context context, MapView mapView) {
		super(marker, mapView);
		mMarker = marker;
		mContext = context;
		mMapView = mapView;

		mHMarker = context.getResources().getDrawable(R.drawable.ic_hospital);
		mPMarker = context.getResources().getDrawable(R.drawable.ic_police);
		
		// One popup serves all items; onTap only repositions and refills it.
		popupView = LayoutInflater.from(context).inflate(R.layout.popview_poi, null);
		popupView.setVisibility(View.GONE);
		addressView = (TextView) popupView.findViewById(R.id.addressTv);
		nameView = (TextView) popupView.findViewById(R.id.nameTv);
		phoneView = (TextView) popupView.findViewById(R.id.phoneTv);
		// Added with no point and hidden, so it stays invisible until onTap gives it a position.
		mMapView.addView(popupView//
				, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT //
						, null, MapView.LayoutParams.BOTTOM_CENTER));
	}

	public void showPopup(boolean iShow) {
		if (iShow) {
			popupView.setVisibility(View.VISIBLE);
		} else {
			popupView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only the pools and mGeoList are touched; nothing is removed from the base overlay here.
	 */
	public void clear(){
		recycle();
	}
	
	// ///////////////////////////////////////////////////////
	// ///////////////覆盖方法////////////////////////////////
	// ///////////////////////////////////////////////////////
	@Override
	protected PoiOverlayItem createItem(int i) {
		// Valid for 0 to size()-1, the range size() reports from mGeoList.
		return mGeoList.get(i);
	}

	// ///////////////////////////////////////////////////////
	// ///////////////方法定义////////////////////////////////
	// ///////////////////////////////////////////////////////
	private void recycle(){
		// A failed return is logged and skipped, so the other items still reach their pools before
		// the list is cleared.
		for(int i=0 ;i < mGeoList.size();i++){
			try{
				// The POI goes back to poiPool before its item, so both objects can be lent out
				// again in the next setPois.
				PoiOverlayItem item = mGeoList.get(i);
				poiPool.returnObject(item.getPoi());
				overLayPool.returnObject(item);
			}catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		// Cleared after the loop, so size() reports 0 from here on.
		mGeoList.clear();
	}
	/**
	 * @param pois
	 * @param type 0:医院  1:警察局
	 */
	public void setPois(MKPoiResult pois, int type) {
		// A null result is ignored. Earlier items are neither removed nor recycled here, so each
		// call adds to those already shown.
		if (pois != null) {
			this.pois = pois;
			// The popup may still point at a previous result, so it is hidden before new items are
			// placed.
			popupView.setVisibility(View.GONE);
			int size = TYPE_SIZE;
			ArrayList<MKPoiInfo> allPois = pois.getAllPoi();
			if (allPois != null) {
				// Caps the count: 35 results give 20 items, and 8 results give 8.
				size = Math.min(size, allPois.size());
				for (int i = 0; i < size; i++) {
					try {
						// An idle pooled object is reused if one is left; otherwise the factory
						// builds a new one.
						PoiInfo poiInfo = poiPool.borrowObject();
						poiInfo.init(allPois.get(i));
						PoiOverlayItem item = overLayPool.borrowObject();
						// Any other type leaves the marker the borrowed item already carried.
						if (type == 0) {// 医院POI
							item.setMarker(mHMarker);
						} else if (type == 1) {// 警局POI
							item.setMarker(mPMarker);
						}
						item.setPoi(poiInfo);
						// The item goes at the search result's own point, without coordinate
						// conversion.
						item.locate(allPois.get(i).pt);
						mGeoList.add(item);
						// Adding to both lists keeps size() and createItem in line with the items
						// the base overlay holds.
						this.addItem(item);
					} catch (Exception e) {
						// A failure skips only this result; the loop goes on with the next one.
						e.printStackTrace();
					}
				}
			}

			// Redraws the map so the new markers appear.
			mMapView.refresh();
		}
	}

	/**
	 * size comes from mGeoList, so mGeoList must match the items given to addItem.
	 */
	@Override
	public int size() {
		return mGeoList.size();
	}
	
	/**
	 * Moves the popup to the tapped item and fills its text. The phone row is hidden when the
	 * number is empty. Any failure is logged and returns false.
	 */
	@Override
	protected boolean onTap(int i) {
		Log.d(TAG,"onTap(int i)");
		try {
			// The layout params carry the item's point, which places the popup's bottom centre on
			// that point.
			mMapView.updateViewLayout(popupView//移到指定GeoPoint处
					, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT//
							, mGeoList.get(i).getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
			popupView.setVisibility(View.VISIBLE);

			PoiInfo poi = mGeoList.get(i).getPoi();
			nameView.setText(poi.name);
			addressView.setText(poi.address);
			if (CommonUtil.isEmptyString(poi.phoneNum)) {
				phoneView.setVisibility(View.GONE);
			} else {
				phoneView.setVisibility(View.VISIBLE);
				phoneView.setText(poi.phoneNum);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 点在覆盖物外面，隐藏PopView
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Log.d(TAG,"onTap(GeoPoint arg0, MapView arg1)");
		// Hidden before the base class handles the tap.
		popupView.setVisibility(View.GONE);
		return super.onTap(point, mapView);
	}

	/**
	 * Only mGeoList is emptied. Pooled objects are not returned and the map items stay.
	 */
	public void destroy() {
		if (mGeoList != null){
			mGeoList.clear();
		}
	}
}
