/*
 * Places an SOS popup on the map at the sender's position and fills it with the user's display
 * name and head photo. initOverlay runs once from the constructor. It converts the SOS coordinates
 * (treated as WGS84 when the SOS came from the server), adds the inflated popup to the MapView
 * anchored at its bottom centre, and starts an asynchronous photo load. The fetcher's
 * processBitmap hook passes each downloaded photo to mergeMarkerAndPhoto, which draws it scaled
 * and rounded inside the marker bitmap. hitTest checks a touch against a marker's bounds widened
 * by 10 pixels.
 */
package com.quavivio.app.family.map.bmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Sos;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.ImageFetcher;
import com.quavivio.app.family.util.ImageUtil;
import com.quavivio.app.family.util.LatLonUtil;
import com.quavivio.app.family.widget.AsynImageView;

public class SOSLocationOverlay extends Overlay {

	private GeoPoint geopoint;
	private MapView mMapView;
	private Sos sos;
	private Context mContext;
	private Bitmap mMarker;
	private View popupView;
	private TextView nameTv;
	private AsynImageView headIv;
	private boolean mIsFromServer = false;

	public SOSLocationOverlay(Context context, MapView mapView, Sos sos,
			boolean isFromServer) {
		mMapView = mapView;
		this.sos = sos;
		mContext = context;
		mIsFromServer = isFromServer;
		// Every field is assigned before this call, because initOverlay reads sos, mContext and
		// mIsFromServer.
		initOverlay();
	}

	private void initOverlay() {
		if (mIsFromServer)
			geopoint = LatLonUtil.fromWgs84ToBaidu(sos.lat, sos.lng);
		else
			geopoint = LatLonUtil.fromLatLngToGeoPoint(sos.lat, sos.lng);
		// mMarker is set before the fetcher is created because processBitmap draws onto it
		// whenever a photo arrives.
		mMarker = ((BitmapDrawable) mContext.getResources().getDrawable(
				R.drawable.photo_icon)).getBitmap();
		popupView = LayoutInflater.from(mContext).inflate(R.layout.popview_sos,
				null);
		// A fixed tag lets this popup be found among the MapView's children with findViewWithTag.
		popupView.setTag("sosLocator");
		mMapView.addView(popupView, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				geopoint, MapView.LayoutParams.BOTTOM_CENTER));


		nameTv = (TextView) popupView.findViewById(R.id.name);
		headIv = (AsynImageView) popupView.findViewById(R.id.headIv);

		// The group remark is shown if it is non-empty; otherwise the account name is used.
		if (!CommonUtil.isEmptyString(sos.user.qun_remark))
			nameTv.setText(sos.user.qun_remark);
		else
			nameTv.setText(sos.user.userName);

		ImageFetcher fetcher = new ImageFetcher(mContext) {

			@Override
			public Bitmap processBitmap(Bitmap data) {
				// A null or recycled download gives null instead of a merged marker.
				if (data != null && !data.isRecycled())
					return mergeMarkerAndPhoto(mContext.getResources(),
							mMarker, data);
				else
					return null;
			}

		};

		fetcher.setLoadingImage(R.drawable.photo_icon);
		fetcher.setImageCache(FamilyApp.imageCache);
		// Asks for the 80x80 version of the user's head image; until it loads, the plain marker
		// icon is shown.
		String url = User.getHeadURL(sos.user.uHead, "80x80");
		fetcher.loadImage(url, headIv);

	}

	/**
	 * Widens the marker bounds by 10 px on each side, tests the point, then shrinks them back,
	 * because getBounds may return the drawable's own Rect. Bounds (0,0,40,60) become
	 * (-10,-10,50,70), so (45,65) counts as a hit.
	 */
	public boolean hitTest(Drawable marker, int x, int y) {
		int constraint = 10;
		Rect rect = marker.getBounds();
		rect.left = rect.left - constraint;
		rect.right = rect.right + constraint;
		rect.bottom = rect.bottom + constraint;
		rect.top = rect.top - constraint;
		boolean result = rect.contains(x, y);
		rect.left = rect.left + constraint;
		rect.right = rect.right - constraint;
		rect.bottom = rect.bottom - constraint;
		rect.top = rect.top + constraint;
		return result;
	}

	/**
	 * synchronized, so merges on this overlay run one at a time. If any Throwable occurs, it is
	 * logged, and an OutOfMemoryError also triggers a GC request. The result is null if
	 * createBitmap failed, or a marker drawn without the photo if a later step failed.
	 */
	private synchronized Bitmap mergeMarkerAndPhoto(Resources res,
			Bitmap marker, Bitmap photo) {
		Bitmap mergedBitmap = null;
		try {

			int height = marker.getHeight();
			int width = marker.getWidth();

			int offset = 4;
			int round = 3;

			Paint photoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mergedBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas cavas = new Canvas(mergedBitmap);
			cavas.drawBitmap(marker, 0, 0, photoPaint);
			if (photo != null) {
				int w = photo.getWidth();
				int h = photo.getHeight();
				// 计算缩放比例
				float scaleWidth = (float) (marker.getWidth() - offset * 2) / w;
				float scaleHeight = (float) (marker.getWidth() - offset * 2)
						/ h;// 因为是正方形，所以这里使用宽度即可。
				// 取得想要缩放的matrix参数
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				// 得到新的图片
				Bitmap newphoto = Bitmap.createBitmap(photo, 0, 0, w, h,
						matrix, true);

				Bitmap circle = ImageUtil.toRoundCorner(newphoto, round);
				cavas.drawBitmap(circle, offset, offset, photoPaint);

				// 回收图片
				newphoto.recycle();
				circle.recycle();
			}

		} catch (Throwable t) {
			t.printStackTrace();
			if (t instanceof OutOfMemoryError) {
				System.gc();
			}
		}

		return mergedBitmap;
	}
}
