/*
 * Turns a reply's data object into a Fence; without one, data keeps the string the base
 * constructor read.
 */
package com.quavivio.app.family.parse;

import com.quavivio.app.family.bean.Fence;

import org.json.JSONObject;

public class FenceJSONResponse extends JSONResponse {

	public FenceJSONResponse(JSONObject json) {
		super(json);
		JSONObject jFenceObt = json.optJSONObject("data");
		if (jFenceObt != null) {
			this.data=new Fence(jFenceObt);
		}
	}
}
