/*
 * A MapView whose onTouchEvent returns true without calling MapView's handler, so touches reaching
 * this view are consumed and never passed to the map's own touch handling; the constructors only
 * forward to the superclass.
 */
package com.quavivio.app.family.map.bmap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.mapapi.map.MapView;

public class UserLocationBMapView extends MapView {

	public UserLocationBMapView(Context context) {
		super(context);
	}

	public UserLocationBMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserLocationBMapView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

}
