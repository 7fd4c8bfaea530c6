/*
 * Parses the reply's data object into a User that getUser returns.
 */
package com.quavivio.app.family.parse;

import com.quavivio.app.family.bean.User;

import org.json.JSONException;
import org.json.JSONObject;

public class WebregistJSONResponse extends JSONResponse {

    private static final long serialVersionUID = 3507311956216318715L;

    public WebregistJSONResponse(JSONObject json) throws JSONException {
        super(json);
        JSONObject jsonObject = null;
        if (json.has("data")) {
            // getJSONObject throws JSONException when data is present but is not an object.
            jsonObject = json.getJSONObject("data");
        }
        if (jsonObject != null) {
            this.data = new User(jsonObject);
        }
    }

    /**
     * Casts data back to User; a ClassCastException, as when data is still the base string, is
     * caught, its trace is printed and null is returned.
     */
    public User getUser() {
        User user = null;
        try {
            user = (User) this.data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }
}
