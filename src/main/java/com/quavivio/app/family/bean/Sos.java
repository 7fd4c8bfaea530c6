/*
 * An alarm record parsed from JSON, holding a position, text, the sending user, an alarm type and
 * a system time.
 */
package com.quavivio.app.family.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class Sos implements Serializable{
	
	public double lat;
	public double lng;
	public String content;
	public User user;
	public int alarm_type;
	public long sysTime;
	
	public Sos() {
	}
	
	public Sos(JSONObject sosJsonObj) {
		// Prints the whole incoming JSON to standard output before any field is read.
		System.out.println("测试数据--》"+sosJsonObj.toString());
		lat = sosJsonObj.optDouble("lat");
		lng = sosJsonObj.optDouble("lng");
		content = sosJsonObj.optString("content");
		// The user is left null when no "user" object is present.
		JSONObject uObj = sosJsonObj.optJSONObject("user");
		if(uObj!=null)
			user = new User(uObj);
		alarm_type = sosJsonObj.optInt("alarm_type");
		sysTime = sosJsonObj.optLong("sysTime");
	}
}
