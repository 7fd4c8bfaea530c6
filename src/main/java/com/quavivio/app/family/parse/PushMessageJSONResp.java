/*
 * Parses a push message whose fields all sit at the top level of the JSON, not under data, and
 * turns an optional user object into a User.
 */
package com.quavivio.app.family.parse;

import com.quavivio.app.family.bean.User;

import org.json.JSONObject;

public class PushMessageJSONResp extends JSONResponse {
    public int msgtype;
    public double latB;
    public double lngB;
    public double latG;
    public double lngG;
    public double lat;
    public double lng;
    public User u;
    public long time;
    public int alarmId;
    public String uid;
    public String msgId;

    /**
     * The no-argument base constructor runs implicitly, so errcode keeps its initial value and
     * data stays null; msg and success are the only base fields filled here.
     */
    public PushMessageJSONResp(JSONObject json) {
        msgtype = json.optInt("msgtype");
        msg = json.optString("msg");
        msgId = json.optString("msgId");
        alarmId = json.optInt("alarmId");
        // optDouble returns NaN for any missing coordinate, while missing int fields and time
        // become 0.
        latB = json.optDouble("latB");
        lngB = json.optDouble("lngB");
        latG = json.optDouble("latG");
        lngG = json.optDouble("lngG");
        lat = json.optDouble("lat");
        lng = json.optDouble("lng");
        time = json.optLong("time");
        uid = json.optString("uid");
        success = json.optBoolean("success");
        JSONObject uObj = json.optJSONObject("user");
        if (uObj != null) {
            u = new User(uObj);
        }
    }

    public PushMessageJSONResp() {

    }
}
