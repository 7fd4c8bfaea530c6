/*
 * Builds a list of User from the reply's data array, where each element wraps a user object next
 * to its heart_time and speed.
 */
package com.quavivio.app.family.parse;

import com.quavivio.app.family.bean.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserListJSONResponse extends JSONResponse {

    public UserListJSONResponse(JSONObject json) {
        super(json);
        ArrayList<User> userList = new ArrayList<User>();
        JSONArray jsonArray = json.optJSONArray("data");
        if (jsonArray != null) {
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject jobt = jsonArray.optJSONObject(i);
                // Elements that are not objects, or that lack a user object, are skipped;
                // [{user:{...}, heart_time:5, speed:3}, 7] yields one User with heart_time 5 and
                // speed 3.
                if (jobt != null) {
                	JSONObject jUserObt = jobt.optJSONObject("user");
                	if (jUserObt != null) {
                		User u = new User(jUserObt);
                        u.heart_time = jobt.optLong("heart_time");
                        u.speed = jobt.optInt("speed");
                		userList.add(u);
                	}
                }
            }
        }
        // data is always this list, and it is empty when the array is missing or has no usable
        // element.
        this.data = userList;
    }

}
