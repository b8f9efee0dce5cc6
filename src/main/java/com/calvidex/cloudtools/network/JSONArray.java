package com.calvidex.cloudtools.network;

import org.json.JSONException;

/**
 * Android's {@link org.json.JSONArray} whose nested objects come back as {@link JSONObject}.
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSONObject getJSONObject(int index) throws JSONException {
        return new JSONObject(super.getJSONObject(index).toString());
    }
}
