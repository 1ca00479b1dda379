package com.velmenex.mobile.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order as the order server answered it: the members of its JSON object.
 */
public class OrderInfo {

    private final Map<String, String> mParams = new HashMap<String, String>();

    /**
     * Returns null when the reply is null or not a JSON object.
     */
    static OrderInfo fromJSON(String reply) {
        if (reply == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(reply);
            OrderInfo info = new OrderInfo();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                info.mParams.put(key, json.getString(key));
            }
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    public Map<String, String> getParams() {
        return mParams;
    }
}
