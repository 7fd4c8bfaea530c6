/*
 * Builds a fence-flag list response. The base JSONResponse reads the common fields, then each
 * object in the "data" array becomes a FenceFlag, kept in array order and stored as data.
 */
package com.quavivio.app.family.parse;

import com.quavivio.app.family.bean.FenceFlag;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FenceFlagListJSONResponse extends JSONResponse {

	public FenceFlagListJSONResponse(JSONObject json) {
		super(json);
		ArrayList<FenceFlag> list = new ArrayList<FenceFlag>();
		JSONArray jsonArray = json.optJSONArray("data");
		if (jsonArray != null) {
			int size = jsonArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject jobt = jsonArray.optJSONObject(i);
				// Entries that are not objects are skipped.
				if (jobt != null) {
					list.add(new FenceFlag(jobt));
				}
			}
		}
		// Always replaces data, with an empty list when "data" is not an array.
		this.data = list;
	}
}
