/*
 * Builds a track response. After the base JSONResponse reads the shared fields, each object in the
 * "data" array is parsed into a TrackPoint, and kept points stay in array order.
 */
package com.quavivio.app.family.parse;

import com.quavivio.app.family.bean.TrackPoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackJSONResponse extends JSONResponse {

	public TrackJSONResponse(JSONObject json) {
		super(json);
		ArrayList<TrackPoint> list = new ArrayList<TrackPoint>();
		JSONArray jsonArray = json.optJSONArray("data");
		if (jsonArray != null) {
			int size = jsonArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject jobt = jsonArray.optJSONObject(i);
				// Points without a user are skipped: callers read p.user without a check.
				if (jobt != null) {
					// TrackPoint parses the object itself; only its user field is checked here.
					TrackPoint p = new TrackPoint(jobt);
					if (p.user != null) {
						list.add(p);
					}
				}
			}
		}
		// Always replaces data, with an empty list when "data" is not an array.
		this.data = list;
	}
}
