package com.calrarex.arc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJson extends JSONObject {

    public MyJson() {

    }

    public MyJson(String str) throws JSONException {
        super(str);
    }

    public JSONObject getJSONObject(String key, JSONObject defData) {
        if (null == key || key.equals("")) {
            return defData;
        }
        try {
            JSONObject vau = getJSONObject(key);
            return vau;
        } catch (Exception e) {

            return defData;
        }
    }

    public JSONArray getJSONArray(String key, JSONArray defData) {
        if (null == key || key.equals("")) {
            return defData;
        }
        try {
            JSONArray vau = getJSONArray(key);
            return vau;
        } catch (Exception e) {

            return defData;
        }
    }

    public String getString(String key, String defData) {
        if (null == key || key.equals("")) {
            return defData;
        }
        try {
            String vau = getString(key);
            return vau;
        } catch (Exception e) {

            return defData;
        }
    }

    public int getInt(String key, int defData) {
        if (null == key || key.equals("")) {
            return defData;
        }
        try {
            int vau = getInt(key);
            return vau;
        } catch (Exception e) {

            return defData;
        }
    }

    public Boolean getBoolean(String key, Boolean defData) {
        if (null == key || key.equals("")) {
            return defData;
        }
        try {
            Boolean vau = getBoolean(key);
            return vau;
        } catch (Exception e) {

            return defData;
        }
    }

    public Double getString(String key, Double defData) {
        if (null == key || key.equals("")) {
            return defData;
        }
        try {
            Double vau = getDouble(key);
            return vau;
        } catch (Exception e) {

            return defData;
        }
    }

    public Long getLong(String key, Long defData) {
        if (null == key || key.equals("")) {
            return defData;
        }
        try {
            Long vau = getLong(key);
            return vau;
        } catch (Exception e) {

            return defData;
        }
    }

}
