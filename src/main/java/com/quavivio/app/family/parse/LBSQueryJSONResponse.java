/*
 * Reads a longitude and latitude from the reply's data object; without that object both stay 0.0.
 */
package com.quavivio.app.family.parse;

import org.json.JSONException;
import org.json.JSONObject;

public class LBSQueryJSONResponse extends JSONResponse {
    public double lng;
    public double lat;

    public LBSQueryJSONResponse(JSONObject json) throws JSONException {
        super(json);
        JSONObject obj = json.optJSONObject("data");
        if (obj != null) {
            // When data exists but a key is missing, optDouble gives NaN, not 0.
            lng = obj.optDouble("lng");
            lat = obj.optDouble("lat");
        }
    }
}
