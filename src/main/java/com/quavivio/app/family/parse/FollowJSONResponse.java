/*
 * Reads the reply's data object into a TrackPoint held in point, while data keeps the string the
 * base constructor read.
 */
package com.quavivio.app.family.parse;

import com.quavivio.app.family.bean.TrackPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowJSONResponse extends JSONResponse {
    public TrackPoint point;

    public FollowJSONResponse(JSONObject json) throws JSONException {
        super(json);
        JSONObject obj = json.optJSONObject("data");
        if (obj != null) {
            point = new TrackPoint(obj);
        }
    }

    /**
     * Leaves point null and the base fields at their initial values.
     */
    public FollowJSONResponse() {

    }
}
