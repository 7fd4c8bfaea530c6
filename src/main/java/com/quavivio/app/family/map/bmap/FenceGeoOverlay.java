/*
 * Draws each fence as a circle around its WGS84 position converted to Baidu coordinates. Each
 * circle is made of two graphics that share one geometry: a translucent light fill and an opaque
 * dark border. setFenceGeoList replaces every fence and graphic at once, and getFenceList hands
 * back the fences last set.
 */
package com.quavivio.app.family.map.bmap;

import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;
import com.quavivio.app.family.bean.Fence;
import com.quavivio.app.family.util.LatLonUtil;

import java.util.ArrayList;
import java.util.List;

public class FenceGeoOverlay extends GraphicsOverlay {
	private ArrayList<Fence> fenceList=new ArrayList<Fence>();
	private List<FenceOverlayItem> mGeoList = new ArrayList<FenceOverlayItem>();
	private MapView mMapView;
	private Projection projection;
	private Symbol circleSymbol1,circleSymbol2;

	public FenceGeoOverlay(MapView mapView) {
		super(mapView);
		mMapView=mapView;

        // 圈内浅色
        circleSymbol1 = new Symbol();
        Symbol.Color circleColor = circleSymbol1.new Color();
        circleColor.red = 218;
        circleColor.green = 230;
        circleColor.blue = 192;
        circleColor.alpha = 136;
        // Status 1 fills the circle, while the border symbol below uses 0 to draw only the edge;
        // both use width 3.
        circleSymbol1.setSurface(circleColor, 1, 3);

        // 圈边框深色
        circleSymbol2 = new Symbol();
        Symbol.Color circleColor1 = circleSymbol2.new Color();
        circleColor1.red = 126;
        circleColor1.green = 181;
        circleColor1.blue = 74;
        circleColor1.alpha = 255;
        circleSymbol2.setSurface(circleColor1, 0, 3);
	}

	/**
	 * A null list changes nothing and skips the refresh, and an empty list removes every circle.
	 */
	public void setFenceGeoList(ArrayList<Fence> fences) {
		if (fences != null) {
			// A copy, since the caller may pass back the list that getFenceList returns.
			fences = new ArrayList<Fence>(fences);
			fenceList.clear();
			fenceList.addAll(fences);
			mGeoList.clear();
			removeAll();
	        projection = mMapView.getProjection(); 
			GeoPoint mGeoPoint;
			for (Fence fence:fences) {
				mGeoPoint=LatLonUtil.fromWgs84ToBaidu(fence.lat, fence.lng);
				// 构建圆
				Geometry circleGeometry = new Geometry();               
				projection.metersToEquatorPixels(fence.radius);
				circleGeometry.setCircle(mGeoPoint, fence.radius);


				// 定义圆的Graphic
				Graphic circleGraphic = new Graphic(circleGeometry, circleSymbol1);
				      
				
				// 定义圆的Graphic2
				Graphic circleGraphic2 = new Graphic(circleGeometry, circleSymbol2);
				// 添加到Overlay中
				this.setData(circleGraphic);
				// For each fence, the fill is added before the border, and both point at the same
				// geometry.
				this.setData(circleGraphic2);

			}
			mMapView.refresh();
		}
	}
	
	/**
	 * Returns the list itself, which the next setFenceGeoList call clears and refills.
	 */
	public ArrayList<Fence> getFenceList() {
		return fenceList;
	}

}
