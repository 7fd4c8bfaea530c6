/*
 * Map view that draws its map as usual and then paints a range circle and a centred plus marker at
 * a screen point the caller sets. setOverLayCenter gives the centre in screen pixels and
 * setOverLayRange gives the radius in metres. draw turns metres into pixels through the map
 * projection on every frame, so the circle scales with zoom. Nothing extra is drawn until a centre
 * is set.
 */
package com.quavivio.app.family.map.bmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.map.Projection;
import com.quavivio.app.family.R;

public class MyMapView extends MapView {
	
	private Drawable marker;
	private Point center;
	private int range;//指定地图的比例尺下,以米为单位的圆半径
	
	private Paint mPaint;
	private Paint mPaint2;
	
	public MyMapView(Context context) {
		super(context);
		initView();
	}

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MyMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * All three constructors call this, so the marker and paints exist before the first draw.
	 */
	private void initView(){
		marker = getResources().getDrawable(R.drawable.plus_24);
		mPaint = new Paint();
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setColor(0x88DAE6C0);
		
		mPaint2 = new Paint();
		mPaint2.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint2.setStyle(Paint.Style.STROKE);
		mPaint2.setColor(0xff7eb54a);
		mPaint2.setStrokeWidth(3);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		return super.drawChild(canvas, child, drawingTime);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The map is drawn first, so the circle and marker end up on top of it.
		super.draw(canvas);
		if(center != null){
			Projection projection = this.getProjection();
			// The range defaults to 0, which gives a circle of zero radius until setOverLayRange
			// is called.
			float pixels = projection.metersToEquatorPixels(range);
			// The translucent fill is drawn first and the 3 px outline over it, using the same
			// centre and radius.
			canvas.drawCircle(center.x, center.y,pixels, mPaint);
			canvas.drawCircle(center.x, center.y,pixels, mPaint2);
			
			/**自定义overlay*/
			int x = center.x-marker.getIntrinsicWidth()/2;
			// This centres the marker on the point: for a 24x24 drawable at (200,300), the bounds
			// become (188,288)-(212,312).
			int y = center.y-marker.getIntrinsicHeight()/2;
			marker.setBounds(x, y, x+marker.getIntrinsicWidth(), y+marker.getIntrinsicHeight());
			marker.draw(canvas);
		}
	}
	/**
	 * 用于设置tab页中地图界面圈的半径,以米为单位
	 */
	public void setOverLayRange(int meter){
		this.range = meter;
	}
	/**
	 * 用于设置tab页中地图界面圈的中心位置
	 */
	public void setOverLayCenter(Point point){
		// The centre is a screen point, not a map position, so the circle stays at the same place
		// on screen when the map pans.
		this.center = point;
	}
}
