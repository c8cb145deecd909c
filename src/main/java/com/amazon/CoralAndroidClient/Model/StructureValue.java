/*
 * Holds named Value fields in a map and renders them as a JSON object, each field converted by its
 * own toJsonInternal.
 */
package com.amazon.CoralAndroidClient.Model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StructureValue implements Value {

    public Map<String, Value> mMap;

    public StructureValue() {
        mMap = new HashMap<>();
    }

    @Override
    public Object toJsonInternal() throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, Value> valueEntry : mMap.entrySet()) {
            // A null value in the map throws NullPointerException here.
            object.put(valueEntry.getKey(), valueEntry.getValue().toJsonInternal());
        }
        return object;
    }
}
