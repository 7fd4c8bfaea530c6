/*
 * Shows users as markers on a Baidu MapView, each one the pin bitmap with the user's head photo
 * drawn inside, plus one popup with the tapped user's address and time or distance. setUsers
 * rebuilds all items from a list, and updateUserOverlayItem refreshes one existing item. onTap
 * moves the tapped item to the end of mGeoList, anchors the popup at its point and fills in the
 * text. users keeps the caller's order, mGeoList keeps the order in which items go to the overlay,
 * and mGeoMap maps each user id to its item.
 */
package com.quavivio.app.family.map.bmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.activity.MainActivity;
import com.quavivio.app.family.activity.ProfileActivity;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.ImageFetcher;
import com.quavivio.app.family.util.ImageUtil;
import com.quavivio.app.family.util.LatLonUtil;
import com.quavivio.app.family.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FamilyOverlay extends ItemizedOverlay<UserOverlayItem> {
    private static final String TAG = FamilyOverlay.class.getSimpleName();
    /**
     * Items in the order they are handed to the overlay. createItem and size read this list, so
     * once onTap reorders it, item indexes follow the new order.
     */
    private List<UserOverlayItem> mGeoList = new ArrayList<UserOverlayItem>();
    /**
     * Maps each user id to its item and is filled by setUsers. A repeated id keeps only the last
     * item here, while both items stay in mGeoList.
     */
    private HashMap<String, UserOverlayItem> mGeoMap=new HashMap<String, UserOverlayItem>();
    /**
     * A copy of the list last given to setUsers, in the same order. onTap(int) reads it by index
     * when the call does not come from a map tap.
     */
    private List<User> users=new ArrayList<User>();

    private Context mContext;
    private MapView mMapView;
    /**
     * Set during a map tap so that the onTap(int) it leads to reads its index from mGeoList instead
     * of from users.
     */
    private boolean tapFromMap;

    private Drawable mMarker;
    private TextView addressTv, dateTv;
    private Bitmap markerBmp;
    
    /**
     * Each constructor call inflates a new popup and adds it to the given MapView.
     */
    private View popView;
    private View popContent;
    
    public FamilyOverlay(Drawable marker,Context context,MapView mapView) {
        super(marker,mapView);
        mMarker=marker;
        mContext=context;
        mMapView=mapView;
        // The marker must be a BitmapDrawable, or this cast throws ClassCastException. Its bitmap
        // is the base that every merged marker is drawn on.
        markerBmp=((BitmapDrawable)mMarker).getBitmap();
        //获取地图上popup图对象
        popView=LayoutInflater.from(context).inflate(R.layout.location_pop_view, null);

        // Added with no geo point; onTap later replaces the layout params with the tapped user's
        // point, anchored at bottom centre.
        mMapView.addView(popView, new MapView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, null,
                MapView.LayoutParams.BOTTOM_CENTER));

        addressTv = (TextView) popView.findViewById(R.id.userAddressTv);
        dateTv = (TextView) popView.findViewById(R.id.userLocationTimeTv);
        popContent = popView.findViewById(R.id.pop_content);
        tapFromMap = false;
    }

    public void showPopup(boolean iShow) {
        if(iShow){
            popView.setVisibility(View.VISIBLE);
        }else{
            popView.setVisibility(View.GONE);
        }
    }

    /**
     * onTap shows a placeholder and starts MainActivity.mSearch.reverseGeocode when addressCache
     * has no entry. This method puts res.strAddr in its place and does not write to addressCache.
     */
    public void notifyAddressGet(MKAddrInfo res) {
        addressTv.setText(res.strAddr);
    }

	@Override
	protected UserOverlayItem createItem(int i) {
		return mGeoList.get(i);
	}

	/**
	 * Returns the list itself, so a caller's changes alter what onTap(int) finds at each index.
	 */
	public List<User> getUsers(){
		return users;
	}

	/**
	 * Does nothing, not even a refresh, when id is not in mGeoMap. Otherwise it copies a chosen
	 * set of fields into the item's existing User, among them position, photo and online state;
	 * name, account and id are left as they were. If change is true, lat and lng are treated as
	 * WGS84 and converted; if false, they are used as they are.
	 */
	public void updateUserOverlayItem(String id,User user,boolean change){
        Log.e("FDEBUG", "updateUserOverlayItem");
		UserOverlayItem item=mGeoMap.get(id);
		if(item!=null){
            User u=item.getUser();
            u.address = user.address;
            u.city = user.city;
            u.qun_remark = user.qun_remark;
            u.heart_time = user.heart_time;
            u.lat = user.lat;
            u.lng = user.lng;
            u.location_time = user.location_time;
            u.online = user.online;
            u.speed = user.speed;
            u.uHead = user.uHead;
            u.email = user.email;
            u.new_user = user.new_user;
            u.follow_me = user.follow_me;
            u.sign = user.sign;
			GeoPoint p;
			if(change){
				p=LatLonUtil.fromWgs84ToBaidu(u.lat, u.lng);
			}else{
				p=LatLonUtil.fromLatLngToGeoPoint(u.lat, u.lng);
			}
			// The overlay is emptied before the item's point is changed in place, then refilled
			// from mGeoList in its current order.
			removeAll();
			item.getPoint().setLatitudeE6(p.getLatitudeE6());
			item.getPoint().setLongitudeE6(p.getLongitudeE6());

            ImageFetcher fetcher = new ImageFetcher(mContext) {
                @Override
                public Bitmap processBitmap(Bitmap head) {
                    if (head != null && !head.isRecycled()) {
                        return mergeMarkerAndPhoto(mContext.getResources(),markerBmp, head);
                    }
                    return null;
                }
            };
            fetcher.setLoadingImage(R.drawable.photo_icon);
            fetcher.setImageCache(FamilyApp.imageCache);
            String url = User.getHeadURL(u.uHead, "80x80");
            Log.e("FDEBUG", "updateUserOverlayItem user name="+u.userName+"img url="+url);
            fetcher.loadImage(url, item);

			for(UserOverlayItem itemGeo:mGeoList){
				addItem(itemGeo);
			}
			mMapView.refresh();
		}
	}

	/**
	 * A null list changes nothing but still refreshes the map, and an empty list clears every
	 * item. Each user gets a new item, a head photo load, and entries in mGeoList, the overlay and
	 * mGeoMap, in list order.
	 */
	public void setUsers(List<User> list){
	    Log.e("FDEBUG", "setUsers");
		if(list!=null){
			users.clear();
			users.addAll(list);
			mGeoList.clear();
			mGeoMap.clear();
			removeAll();
			GeoPoint point;
			UserOverlayItem item;
			for(final User user : users){
                // user.id must not be null, or equals throws here. FamilyApp.me's stored position
                // is used as it is, and every other user's is converted from WGS84.
                if(!user.id.equals(FamilyApp.me.id)){
                    point=LatLonUtil.fromWgs84ToBaidu(user.lat, user.lng);
                }else{
                    point=LatLonUtil.fromLatLngToGeoPoint(user.lat, user.lng);
                }
				item = new UserOverlayItem(user,point,"","",mMapView);

                ImageFetcher fetcher = new ImageFetcher(mContext) {
                    @Override
                    public Bitmap processBitmap(Bitmap head) {
                        if (head != null && !head.isRecycled()) {
                            return mergeMarkerAndPhoto(mContext.getResources(),markerBmp, head);
                        }
                        return null;
                    }
                };
                fetcher.setLoadingImage(R.drawable.photo_icon);
                fetcher.setImageCache(FamilyApp.imageCache);
                String url = User.getHeadURL(user.uHead, "80x80");
                Log.e("FDEBUG", "set user name="+user.userName+"img url="+url);
                fetcher.loadImage(url, item);

				mGeoList.add(item);
                addItem(item);
				mGeoMap.put(user.id, item);
			}
		}
        mMapView.refresh();
	}

    @Override
    public int size() {
        return mGeoList.size();
    }

    /**
     * The popup is hidden first, so a tap that hits no marker leaves it closed, and a hit reopens
     * it through onTap(int).
     */
    @Override
    public boolean onTap(GeoPoint arg0, MapView arg1) {
        Log.d(TAG,"onTap(GeoPoint arg0, MapView arg1)");
        popView.setVisibility(View.GONE);
        tapFromMap = true;
        boolean hit = super.onTap(arg0, arg1);
        // Cleared again after the call, because onTap(int) resets the flag only when it runs.
        tapFromMap = false;
        return hit;
    }

    /**
     * Returns false when i is out of range or any step throws, since the whole body is caught.
     * After a map tap, i indexes mGeoList; otherwise it indexes users, and the item is found
     * through mGeoMap by id.
     */
    @Override
    public boolean onTap(int i) {
        Log.d(TAG,"onTap(int i)");
        try {
            UserOverlayItem item;
            if (tapFromMap) {
                tapFromMap = false;
                item = mGeoList.get(i);
            } else {
                User user =users.get(i);
                item = mGeoMap.get(user.id);
            }
            // Moves the tapped item to the end, so u is that user and the overlay is refilled in
            // this new order. For example, [A, B, C] with B tapped becomes [A, C, B].
            mGeoList.remove(item);
            mGeoList.add(item);
            final int poistion=mGeoList.size()-1;
            final User u=mGeoList.get(poistion).getUser();
            removeAll();
            for (int j = 0; j < mGeoList.size(); j++) {
                UserOverlayItem item1 = mGeoList.get(j);
                addItem(item1);
            }
            GeoPoint p;
            if(!u.id.equals(FamilyApp.me.id)){
                p=LatLonUtil.fromWgs84ToBaidu(u.lat, u.lng);
            }else{
                p=LatLonUtil.fromLatLngToGeoPoint(u.lat, u.lng);
            }
            mMapView.updateViewLayout(popView, new MapView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    p, MapView.LayoutParams.BOTTOM_CENTER));
            // Drops the last two digits of each E6 coordinate, as MainActivity's cache key does.
            // For example, 39915049 and 116404077 give the key "399150,1164040".
            String key = p.getLatitudeE6()/100 + "," + p.getLongitudeE6()/100;
            // An empty or missing cache entry shows a placeholder and starts a reverse geocode of
            // p; a cache hit is shown at once.
            String address = FamilyApp.addressCache.get(key);
            if (CommonUtil.isEmptyString(address)) {
                addressTv.setText("正在解析地址...");
                MainActivity.mSearch.reverseGeocode(p);
            } else {
                addressTv.setText(address);
            }
            // Without a current location, dateTv keeps its earlier text. FamilyApp.me gets only
            // the relative location time, and anyone else gets the distance from the current
            // location plus that time.
            if (FamilyApp.currentLocation != null) {
                if (u.id.equals(FamilyApp.me.id)) {
                    dateTv.setText(TimeUtil.getRelativeTime2(u.location_time));
                } else {
                    // g1 is built from the user's degrees times 1E6, truncated, and converted from
                    // WGS84. g2 takes currentLocation's coordinates without conversion.
                    GeoPoint g1 = new GeoPoint((int) (u.lat * 1E6), (int) (u.lng * 1E6));
                    GeoPoint g2 = new GeoPoint((int) (FamilyApp.currentLocation.getLatitude() * 1E6),
                            (int) (FamilyApp.currentLocation.getLongitude() * 1E6));
                    float distance = (float) LatLonUtil.getDistance(LatLonUtil.fromWgs84ToBaidu(g1), g2);
                    String text;
                    // Above 1000 metres the distance is shown in kilometres with two decimals, so
                    // 1534 gives 1.53公里. At 1000 or below it is whole metres, so 850 gives 850米.
                    if (distance > 1000) {
                        text = String.format("距离%1$.2f公里 - %2$s", distance / 1000.0f,
                                TimeUtil.getRelativeTime2(u.location_time));
                    } else {
                        text = String.format("距离%1$.0f米 - %2$s", distance, TimeUtil.getRelativeTime2(u.location_time));
                    }
                    dateTv.setText(text);
                }
            }
            // The listener opens the user tapped here, whatever mGeoList holds at click time.
            popContent.setOnClickListener(new View.OnClickListener() {

                // For FamilyApp.me the extra is FamilyApp.me itself rather than u. mContext must
                // be an Activity, or the cast throws ClassCastException on click; 1003 is the
                // request code.
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    if (u.id.equals(FamilyApp.me.id)) {
                        intent.putExtra(
                                "com.quavivio.app.family.CLICKED_USER",
                                FamilyApp.me);
                    } else {
                        intent.putExtra(
                                "com.quavivio.app.family.CLICKED_USER",
                                u);
                    }
                    ((Activity) mContext).startActivityForResult(intent, 1003);
                }
            });
            popView.setVisibility(View.VISIBLE);

            mMapView.refresh();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Clears mGeoList and users only; mGeoMap and the items already in the overlay are left as
     * they are.
     */
    public void destroy() {
        if (mGeoList != null) {
            mGeoList.clear();
        }
        if (users != null) {
            users.clear();
        }
    }
    
    /**
     * Draws the pin, then draws the head photo at (4, 4), scaled to a square that is 8 pixels
     * narrower than the pin and rounded by ImageUtil.toRoundCorner with 3. Both scale factors use
     * the pin width, so a 60x80 pin with a 120x120 photo gets a 52x52 photo. Any Throwable is
     * caught, and an OutOfMemoryError also asks for a garbage collection. In that case the result
     * may be null or the pin without the photo. Being synchronized, merges on this overlay run one
     * at a time.
     */
    private synchronized Bitmap mergeMarkerAndPhoto(Resources res, Bitmap markerBM, Bitmap headBM) {
        Bitmap bitmap = null;
        try {
            int padding = 4;//标记图整体上左下右的留白
            int headRound = 3;//头像圆角边框
            int markerWidth = markerBM.getWidth();
            int markerHeight = markerBM.getHeight();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            bitmap = Bitmap.createBitmap(markerWidth, markerHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            canvas.drawBitmap(markerBM, 0, 0, paint);

            if (headBM != null) {
                int headWidth = headBM.getWidth();
                int headHeight = headBM.getHeight();
                Matrix matrix = new Matrix();
                float scaleWidth = ((float) markerBM.getWidth() - padding * 2) / headWidth;
                float scaleHeight = ((float) markerBM.getWidth()- padding * 2) / headHeight;
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap newHeadBM = Bitmap.createBitmap(headBM, 0, 0, headWidth, headHeight, matrix, true);
                Bitmap roundHeadBM = ImageUtil.toRoundCorner(newHeadBM, headRound);
                canvas.drawBitmap(roundHeadBM, padding, padding, paint);
                newHeadBM.recycle();
                roundHeadBM.recycle();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (e instanceof OutOfMemoryError) {
                System.gc();
            }
        }
        return bitmap;
    }
}
