// Stand-in for the Baidu map SDK's MapView: a ViewGroup showing a plain map (no tiles) in a Mercator projection
// scaled like the SDK's levels (level 18: one pixel per metre at the equator). It draws its overlays in list order,
// hands a tap to the ItemizedOverlays from the top down, pans by dragging, lays out children added with
// MapView.LayoutParams at their GeoPoint, and calls MKMapViewListener.onMapMoveFinish after the map moved or zoomed.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final double R = 6378137;
	private static final int MIN_ZOOM = 3, MAX_ZOOM = 19;
	private static final String KEY_LAT = "mapview.lat", KEY_LNG = "mapview.lng", KEY_ZOOM = "mapview.zoom";
	private final ArrayList<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private GeoPoint mCenter = new GeoPoint(39915000, 116404000);
	private float mZoom = 12;
	private MKMapViewListener mListener;
	boolean mClickEnabled = true;
	private boolean mDragging, mMovePending;
	private float mDownX, mDownY, mLastX, mLastY;

	private final Projection mProjection = new Projection() {
		@Override
		public Point toPixels(GeoPoint point, Point out) {
			double s = scale();
			if (out == null)
				out = new Point();
			out.set((int) Math.round(width() / 2.0 + (x(point) - x(mCenter)) * s),
					(int) Math.round(height() / 2.0 - (y(point) - y(mCenter)) * s));
			return out;
		}

		@Override
		public GeoPoint fromPixels(int px, int py) {
			double s = scale();
			double x = x(mCenter) + (px - width() / 2.0) / s;
			double y = y(mCenter) - (py - height() / 2.0) / s;
			return new GeoPoint((int) Math.round(Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2) * 1e6),
					(int) Math.round(Math.toDegrees(x / R) * 1e6));
		}

		@Override
		public float metersToEquatorPixels(float meters) {
			return (float) (meters * scale());
		}
	};

	private final Runnable mMoveFinish = new Runnable() {
		@Override
		public void run() {
			mMovePending = false;
			if (mListener != null)
				mListener.onMapMoveFinish();
		}
	};

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	/** A child placed on the map: align (a Gravity, e.g. BOTTOM_CENTER) says which of its points stands on point. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		GeoPoint point;
		int align;

		/** A null point keeps the child off the map until a point is given with updateViewLayout. */
		public LayoutParams(int width, int height, GeoPoint point, int align) {
			super(width, height);
			this.point = point;
			this.align = align;
		}
	}

	public MapController getController() {
		return mController;
	}

	/** The live list of overlays, drawn first to last. */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(mCenter.getLatitudeE6(), mCenter.getLongitudeE6());
	}

	public float getZoomLevel() {
		return mZoom;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public int getLatitudeSpan() {
		return mProjection.fromPixels(0, 0).getLatitudeE6() - mProjection.fromPixels(0, height()).getLatitudeE6();
	}

	public int getLongitudeSpan() {
		return mProjection.fromPixels(width(), 0).getLongitudeE6() - mProjection.fromPixels(0, 0).getLongitudeE6();
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		mListener = listener;
	}

	public void refresh() {
		invalidate();
	}

	/** The stand-in has no zoom buttons to show. */
	public void setBuiltInZoomControls(boolean show) {
	}

	/** Zooming by double tap is left out: every tap goes to the overlays. */
	public void setDoubleClickZooming(boolean enable) {
	}

	/** Nothing renders in the background, so there is nothing to pause or resume. */
	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		mHandler.removeCallbacks(mMoveFinish);
		mMovePending = false;
		mListener = null;
	}

	public void onSaveInstanceState(Bundle state) {
		state.putInt(KEY_LAT, mCenter.getLatitudeE6());
		state.putInt(KEY_LNG, mCenter.getLongitudeE6());
		state.putFloat(KEY_ZOOM, mZoom);
	}

	public void onRestoreInstanceState(Bundle state) {
		if (state.containsKey(KEY_ZOOM))
			moveTo(new GeoPoint(state.getInt(KEY_LAT), state.getInt(KEY_LNG)), state.getFloat(KEY_ZOOM));
	}

	void moveTo(GeoPoint center, float zoom) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		if (center.getLatitudeE6() == mCenter.getLatitudeE6() && center.getLongitudeE6() == mCenter.getLongitudeE6()
				&& zoom == mZoom)
			return;
		mCenter = new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6());
		mZoom = zoom;
		requestLayout();
		invalidate();
		if (!mDragging)
			finishLater();
	}

	/** One onMapMoveFinish for all moves made before the main looper next runs. */
	private void finishLater() {
		if (!mMovePending) {
			mMovePending = true;
			mHandler.post(mMoveFinish);
		}
	}

	/** The highest whole level at which the spans (microdegrees) around the centre fit in the view. */
	float zoomFor(int latSpanE6, int lngSpanE6) {
		double w = Math.toRadians(Math.abs(lngSpanE6) / 1e6) * R;
		double h = Math.toRadians(Math.abs(latSpanE6) / 1e6) * R / Math.cos(Math.toRadians(mCenter.getLatitudeE6() / 1e6));
		return (float) Math.floor(18 + Math.min(Math.log(width() / w), Math.log(height() / h)) / Math.log(2));
	}

	private double scale() {
		return Math.pow(2, mZoom - 18);
	}

	private static double x(GeoPoint p) {
		return Math.toRadians(p.getLongitudeE6() / 1e6) * R;
	}

	private static double y(GeoPoint p) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(p.getLatitudeE6() / 1e6) / 2)) * R;
	}

	/** Before the first layout, the screen's size stands in for the view's. */
	private int width() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	private int height() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Rect out = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			out.set(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.point == null) {
					out.setEmpty();
				} else {
					Point p = mProjection.toPixels(lp.point, null);
					Gravity.apply(lp.align, out.width(), out.height(), new Rect(p.x, p.y, p.x, p.y), out);
				}
			}
			child.layout(out.left, out.top, out.right, out.bottom);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFF2EFE9);
		for (int i = 0; i < mOverlays.size(); i++)
			mOverlays.get(i).draw(canvas, this);
	}

	/** Dragging pans the map; a touch that does not move is a tap. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		// Only one-finger drags and taps are handled, with no pinch zoom as the Baidu SDK's map
		// has.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
				mDragging = true;
			if (mDragging) {
				moveTo(mProjection.fromPixels(Math.round(width() / 2f - (x - mLastX)), Math.round(height() / 2f - (y - mLastY))), mZoom);
				mLastX = x;
				mLastY = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				finishLater();
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP && mClickEnabled) {
				tap(mProjection.fromPixels(Math.round(x), Math.round(y)));
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void tap(GeoPoint point) {
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			Overlay o = mOverlays.get(i);
			if (o instanceof ItemizedOverlay && ((ItemizedOverlay<?>) o).onTap(point, this))
				break;
		}
		invalidate();
	}
}
