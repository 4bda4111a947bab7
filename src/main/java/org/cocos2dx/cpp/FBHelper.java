/*
 * Converts an Android Bundle into JSON text. toJsonString handles a null Bundle, toJsonObject
 * walks the keys, and the two toJsonArray overloads handle Lists and Java arrays. The three
 * converters call each other recursively for nested Bundles, Lists and arrays, and every other
 * value becomes its toString() string.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Array;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a Bundle into JSON, recursing into nested Bundles, Lists and arrays.
 */
public class FBHelper {

    /**
     * A null Bundle yields "{}"; otherwise values become strings, so an int 3 under "n" gives
     * {"n":"3"}.
     */
    public static String toJsonString(Bundle bundle) {
        if (bundle != null) {
            return toJsonObject(bundle).toString();
        } else {
            return "{}";
        }
    }

    public static JSONObject toJsonObject(Bundle bundle) {

        JSONObject jsonObject = new JSONObject();

        // The try wraps the whole loop, so a JSONException skips the remaining keys and the partly
        // filled object is still returned.
        try {
            for (String key: bundle.keySet()) {
                Object value = bundle.get(key);

                if (value instanceof Bundle) {
                    jsonObject.put(key, toJsonObject((Bundle) value));
                } else if (value instanceof List) {
                    jsonObject.put(key, toJsonArray((List) value));
                } else if (value.getClass().isArray()) {
                    jsonObject.put(key, toJsonArray(value));
                } else {
                    // Numbers and booleans become JSON strings here, not JSON numbers or booleans.
                    jsonObject.put(key, value.toString());
                }
            }
        } catch (JSONException exception) {
            Log.d("Helper.toJsonObject", "Exception");
            exception.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Chosen when the static type is List; each element goes through the same rules as Bundle
     * values.
     */
    public static JSONArray toJsonArray(List<?> list) {

        JSONArray jsonArray = new JSONArray();

        for (Object listItem : list) {

            if (listItem instanceof Bundle) {
                jsonArray.put(toJsonObject((Bundle) listItem));
            } else if (listItem instanceof List) {
                jsonArray.put(toJsonArray((List) listItem));
            } else if (listItem.getClass().isArray()) {
                jsonArray.put(toJsonArray(listItem));
            } else {
                jsonArray.put(listItem.toString());
            }
        }

        return jsonArray;
    }

    public static JSONArray toJsonArray(Object list) {

        JSONArray jsonArray = new JSONArray();

        // java.lang.reflect.Array reads both object and primitive arrays, boxing primitives, so
        // int[]{1,2} becomes ["1","2"].
        int length = Array.getLength(list);
        for (int i = 0; i < length; i++) {
            Object listItem = Array.get(list, i);

            if (listItem instanceof Bundle) {
                jsonArray.put(toJsonObject((Bundle)listItem));
            } else if (listItem instanceof List) {
                jsonArray.put(toJsonArray((List) listItem));
            } else if (listItem.getClass().isArray()) {
                jsonArray.put(toJsonArray(listItem));
            } else {
                jsonArray.put(listItem.toString());
            }
        }

        return jsonArray;
    }
}
