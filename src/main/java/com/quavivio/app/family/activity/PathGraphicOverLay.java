/*
 * Draws one connected path on a map view as a polyline. The constructor builds a single geometry
 * and a line symbol of width 6, and every call to setLines reuses both. setLines copies the point
 * list into an array, clears the overlay, and adds a new polyline graphic only when there are at
 * least two points.
 */
package com.quavivio.app.family.activity;

import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

class PathGraphicOverLay extends GraphicsOverlay {
	

	public PathGraphicOverLay(MapView mapView) {
		super(mapView);
		this.mapView=mapView;
		lineGeometry=new Geometry();
		lineSymbol=new Symbol();
		lineColor=lineSymbol.new Color();
		lineColor.red=0;
		lineColor.green=0x99;
		lineColor.blue=0xcc;
		lineColor.alpha=255;
		lineSymbol.setLineSymbol(lineColor, 6);
		
	}
	
	 private MapView mapView;
	private GeoPoint[] arrays;
		  Geometry lineGeometry;
		  Graphic lineGraphic;
		  Symbol lineSymbol;
		  Symbol.Color lineColor;
		
	public void setLines(ArrayList<GeoPoint> points){
		arrays=null;
		arrays= new GeoPoint[points.size()];
        points.toArray(arrays);
        // Clearing comes before the size check, so a list of zero or one point still removes the
        // previous path and leaves the map empty.
        removeAll();
        if (arrays.length > 1) {
            lineGeometry.setPolyLine(arrays);           
            lineGraphic=new Graphic(lineGeometry, lineSymbol);
            setData(lineGraphic);
            
       }
    }
	
	

}
