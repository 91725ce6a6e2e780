/*
 * Subclass of JSONObject that adds getters taking a fallback value. Each returns the fallback when
 * the key is null or empty, and also when the one-argument base getter throws for any reason, such
 * as a missing key or a value of the wrong type. Callers therefore never get a JSONException from
 * these getters.
 */
package com.calrarex.arc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJson extends JSONObject {

    public MyJson() {

    }

    /**
     * Parses str as a JSON object; malformed text throws JSONException, and that is not absorbed
     * the way getter failures are.
     */
    public MyJson(String str) throws JSONException {
        super(str);
    }

    public JSONObject getJSONObject(String key, JSONObject defData) {
        if (null == key || key.equals("")) {
            return defData;
        }
        try {
            return getJSONObject(key);
        } catch (Exception e) {

            return defData;
        }
    }

    public JSONArray getJSONArray(String key, JSONArray defData) {
        if (null == key || key.equals("")) {
            return defData;
        }
        try {
            return getJSONArray(key);
        } catch (Exception e) {

            return defData;
        }
    }

    public String getString(String key, String defData) {
        if (null == key || key.equals("")) {
            return defData;
        }
        try {
            // Calls the inherited one-argument getString, not this overload, so there is no
            // recursion; every other getter follows the same pattern.
            return getString(key);
        } catch (Exception e) {

            return defData;
        }
    }

    public int getInt(String key, int defData) {
        if (null == key || key.equals("")) {
            return defData;
        }
        try {
            return getInt(key);
        } catch (Exception e) {

            return defData;
        }
    }

    /**
     * A null fallback is returned as given, and the same holds for getDouble and getLong.
     */
    public Boolean getBoolean(String key, Boolean defData) {
        if (null == key || key.equals("")) {
            return defData;
        }
        try {
            return getBoolean(key);
        } catch (Exception e) {

            return defData;
        }
    }

    public Double getDouble(String key, Double defData) {
        if (null == key || key.equals("")) {
            return defData;
        }
        try {
            return getDouble(key);
        } catch (Exception e) {

            return defData;
        }
    }

    public Long getLong(String key, Long defData) {
        if (null == key || key.equals("")) {
            return defData;
        }
        try {
            return getLong(key);
        } catch (Exception e) {

            return defData;
        }
    }

}
