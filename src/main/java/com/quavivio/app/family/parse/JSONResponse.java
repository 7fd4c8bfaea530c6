/*
 * Base reply holder that reads errcode, success and msg from a JSON object and stores data as a
 * string, which subclasses may overwrite with parsed beans or lists.
 */
package com.quavivio.app.family.parse;

import java.io.Serializable;

import org.json.JSONObject;

public class JSONResponse implements Serializable {
    public String msg = "";
    public boolean success = false;
    public String errcode = "";
    public Object data;

    public JSONResponse(JSONObject json) {
        errcode = json.optString("errcode");
        success = json.optBoolean("success");
        msg = json.optString("msg");
        data = json.optString("data");
    }

    /**
     * Keeps the field initializers, so data stays null.
     */
    public JSONResponse() {

    }
}
