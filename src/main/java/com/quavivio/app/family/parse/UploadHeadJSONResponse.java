/*
 * Parses the reply's data object into a User stored in data, which getUser reads back by casting.
 */
package com.quavivio.app.family.parse;

import com.quavivio.app.family.bean.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadHeadJSONResponse extends JSONResponse {


	
	/**
	 * Returns null when data is null or when the cast throws, as it does when data still holds the
	 * base string; the stack trace is printed.
	 */
	public User getUser(){
		User user = null;
		try {
			user= (User)this.data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}

	public UploadHeadJSONResponse(JSONObject json) throws JSONException {
		super(json);
		JSONObject jsonObj = json.optJSONObject("data");
		if(jsonObj != null){
			this.data = new User(jsonObj);
		}
	}
}
