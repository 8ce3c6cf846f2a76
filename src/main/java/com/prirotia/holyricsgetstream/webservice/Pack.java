/*
 * Holds string-keyed values that travel as JSON wrapped in an outer "map" object. create(String)
 * parses that form, and toJSon writes it back. create(boolean, String) builds status packs whose
 * ok flag and error text are read by isOk and error.
 */
package com.prirotia.holyricsgetstream.webservice;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pack {

    public static final String KEY_OK = "key_ok";
    public static final String KEY_ERROR = "key_error";
    public final Map<String, Object> map = new HashMap<>();

    public static Pack create(String jsonText) {
        try {
            final JSONObject jsonObject = new JSONObject(jsonText).getJSONObject("map");
            Pack pack = new Pack();
            JSONArray jsonArray = jsonObject.names();
            for (int i = 0; i < jsonArray.length(); i++) {
                String key = jsonArray.getString(i);
                pack.put(key, jsonObject.get(key));
            }
            return pack;
        } catch (Exception e) {
            // Bad input such as "{}", which has no "map" object, gives a pack where isOk() is
            // false and error() is "exception".
            return Pack.create(false, "exception");
        }
    }

    public static Pack create(boolean ok, String error) {
        // The flag is stored as the string "true" or "false", and isOk parses it back.
        return new Pack().put(KEY_OK, String.valueOf(ok)).put(KEY_ERROR, error);
    }

    public static Pack create(boolean ok) {
        return Pack.create(ok, "");
    }

    public String toJSon() {
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            // For example, after put("a", 1) the result is {"map":{"a":"1"}}.
            return "{\"map\":" + jsonObject.toString() + "}";
        } catch (JSONException e) {
            return "";
        }
    }

    public Pack put(String key, Object value) {
        // Long and Integer values are stored as decimal strings, and other objects are kept as
        // they are. value must not be null, because getClass is called on it.
        if (value.getClass().isPrimitive() || Long.class.isInstance(value) || Integer.class.isInstance(value)) {
            map.put(key, value.toString());
        } else {
            map.put(key, value);
        }
        return this;
    }

    public String getString(String key, String _default) {
        Object o = map.get(key);
        if (o != null) {
            return o.toString();
        } else {
            return _default;
        }
    }

    public long getLong(String key, long _default) {
        Object o = map.get(key);
        if (o != null) {
            try {
                // Parses the string form, so both "42" and 42 give 42, while "4.2" gives the
                // default.
                return Long.parseLong(o.toString());
            } catch (Exception e) {
                return _default;
            }
        } else {
            return _default;
        }
    }

    public boolean getBoolean(String key) {
        // A missing key becomes "null" and so gives false. Only "true", in any case, gives true.
        return Boolean.parseBoolean(String.valueOf(map.get(key)));
    }

    public boolean isOk() {
        return Boolean.parseBoolean(String.valueOf(map.get(KEY_OK)));
    }

    public String error() {
        Object val = map.get(KEY_ERROR);
        return val == null ? "" : String.valueOf(val);
    }
}
