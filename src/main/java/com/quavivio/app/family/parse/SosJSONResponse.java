/*
 * Turns the reply's data array into an ArrayList of Sos, one per element in order; without an
 * array, data keeps the base string.
 */
package com.quavivio.app.family.parse;

import com.quavivio.app.family.bean.Sos;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SosJSONResponse extends JSONResponse {

    public SosJSONResponse(JSONObject json) throws JSONException {
        super(json);
        JSONArray obj = json.optJSONArray("data");
        if (obj != null) {
            ArrayList<Sos> list = new ArrayList<Sos>();
            int size = obj.length();
            for (int i = 0; i < size; i++) {
                // optJSONObject returns null for an element that is not an object, and that null
                // is passed to the Sos constructor.
                list.add(new Sos(obj.optJSONObject(i)));
            }
            this.data = list;
        }
    }
}
