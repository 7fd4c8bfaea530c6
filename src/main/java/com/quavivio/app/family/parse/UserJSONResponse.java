/*
 * Reads a User from the user object nested inside the reply's data object.
 */
package com.quavivio.app.family.parse;

import com.quavivio.app.family.bean.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserJSONResponse extends JSONResponse {

    public UserJSONResponse(JSONObject json) throws JSONException {
        super(json);
        JSONObject jsonObj = json.optJSONObject("data");
        if (jsonObj != null) {
            JSONObject userObj = jsonObj.optJSONObject("user");
            if(userObj!=null){
                this.data = new User(userObj);
            }else{
                // A data object without a user object sets data to null; with no data object at
                // all, the base string stays.
                this.data = null;
            }
        }
    }
}
