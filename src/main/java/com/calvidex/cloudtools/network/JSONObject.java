package com.calvidex.cloudtools.network;

import org.json.JSONException;

/**
 * Android's {@link org.json.JSONObject} whose nested objects and arrays come back as the types of this package.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSONObject getJSONObject(String name) throws JSONException {
        return new JSONObject(super.getJSONObject(name).toString());
    }

    @Override
    public JSONArray getJSONArray(String name) throws JSONException {
        return new JSONArray(super.getJSONArray(name).toString());
    }
}
