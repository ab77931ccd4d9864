package com.elnonia.utility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only view of a JSONObject: a missing string reads as "", a missing object as null and a missing
 * array as an empty one.
 */
public class JsonReader {
    private JSONObject mJson;

    public JsonReader(JSONObject json) {
        mJson = json;
    }

    public String getString(String key) {
        return mJson.optString(key, "");
    }

    public Object getObject(String key) {
        return mJson.opt(key);
    }

    public JsonReader getObjectReader(String key) {
        JSONObject json = mJson.optJSONObject(key);
        return json == null ? null : new JsonReader(json);
    }

    public JsonReader[] getArrayReader(String key) {
        JSONArray array = mJson.optJSONArray(key);
        if (array == null) return new JsonReader[0];

        JsonReader[] readers = new JsonReader[array.length()];
        for (int i = 0; i < array.length(); i++) {
            readers[i] = new JsonReader(array.optJSONObject(i));
        }
        return readers;
    }

    public String toJsonString() {
        return mJson.toString();
    }
}
