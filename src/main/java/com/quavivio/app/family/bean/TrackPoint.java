/*
 * One recorded path point whose coordinates come from its embedded user; the JSON constructor
 * fills that user together with the timing and speed fields.
 */
package com.quavivio.app.family.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class TrackPoint implements IPathPoint, Serializable {

	public User user;
	public long heart_time;
	public long server_time;
	public int speed;
	
	@Override
	public double getLat() {
		// Returns 0 when no user was parsed, so such a point reads as 0,0 instead of throwing.
		return user==null?0:user.lat;
	}

	@Override
	public double getLng() {
		return user==null?0:user.lng;
	}
	public TrackPoint() {
	}
	public TrackPoint(JSONObject jsonObj) {
		JSONObject uObj = jsonObj.optJSONObject("user");
		if(uObj!=null){
			user = new User(uObj);
		}
		heart_time = jsonObj.optLong("heart_time");
		server_time = jsonObj.optLong("server_time");
		speed = jsonObj.optInt("speed");
	}
}
