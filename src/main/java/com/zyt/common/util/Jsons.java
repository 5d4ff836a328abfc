package com.zyt.common.util;

import org.json.JSONObject;

public class Jsons {

    /** The child object under key, or a new empty object when o is null or has none. */
    public static JSONObject opt(JSONObject o, String key) {
        JSONObject child = o == null ? null : o.optJSONObject(key);
        // A new empty object is not put into o: writes to it do not reach o.
        return child == null ? new JSONObject() : child;
    }
}
