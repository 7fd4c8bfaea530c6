/*
 * A serializable circular area with centre coordinates, an integer radius, an id and a name,
 * filled from JSON or left at defaults.
 */
package com.quavivio.app.family.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class Fence implements Serializable {
	public String id;
	public double lat;
	public double lng;
	public int radius;
	public String name;
	
	public Fence(){}
	/**
	 * Missing keys do not throw: optDouble gives NaN for lat and lng, and optInt gives 0 for
	 * radius.
	 */
	public Fence(JSONObject jObj){
		id = jObj.optString("id");
		lat = jObj.optDouble("lat");
		lng = jObj.optDouble("lng");
		radius = jObj.optInt("radius");
		name = jObj.optString("name");
	}
}
