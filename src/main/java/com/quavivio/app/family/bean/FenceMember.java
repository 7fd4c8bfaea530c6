/*
 * Links a user to in and out alarm flags, parsed from JSON in the same way as FenceFlag.
 */
package com.quavivio.app.family.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class FenceMember implements Serializable {
	public boolean sosIn;
	public boolean sosOut;
	public User user;
	
	public FenceMember() {
	}
	public FenceMember(JSONObject jObj){
		sosIn = jObj.optInt("in_fence") == 1;
		sosOut = jObj.optInt("out_fence") == 1;
		// The user stays null when the "user" key is absent or is not an object.
		JSONObject uObj = jObj.optJSONObject("user");
		if(uObj!=null)
			user = new User(uObj);
	}
}
