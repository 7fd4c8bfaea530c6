/*
 * Reads the latest version, its time, a description and a download URL from the reply's data
 * object; each absent key leaves null or 0.
 */
package com.quavivio.app.family.parse;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdatesJSONResponse extends JSONResponse {

	private static final long serialVersionUID = 7393186590851342531L;

	public String latest_version = null;
    public long latest_time = 0;
    public String description = null;
    public String download_url = null;
	public VersionUpdatesJSONResponse(JSONObject json) throws JSONException{
		super(json);
		JSONObject jsonObj = null;
		if(json.has("data")) {
			// getJSONObject, unlike optJSONObject, throws JSONException when data is present but
			// not an object, so the constructor fails instead of skipping it.
			jsonObj = json.getJSONObject("data");
		}
		if(jsonObj != null) {
            latest_version = (jsonObj.has("latest_version") ? jsonObj.getString("latest_version") : null);
            latest_time = (jsonObj.has("latest_time") ? jsonObj.getLong("latest_time") : 0);
            description = (jsonObj.has("description") ? jsonObj.getString("description") : null);
            download_url = (jsonObj.has("download_url") ? jsonObj.getString("download_url") : null);
		}
	}
}
