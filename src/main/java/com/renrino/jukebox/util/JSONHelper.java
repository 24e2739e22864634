/*
 * Converts XML responses to org.json objects and reads values from them, turning lookup errors
 * into empty or false results instead of exceptions.
 */
package com.renrino.jukebox.util;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

    /**
     * Returns null when the conversion throws, so callers must check before use.
     */
    public static JSONObject xmlToJson(String res) {
        JSONObject jsonObject = null;
        try {
            XmlToJson xmlToJson = new XmlToJson.Builder(res).build();
            jsonObject = xmlToJson.toJson();
        } catch (Exception e) {

        }
        return jsonObject;
    }

    /**
     * A missing key gives "" and a printed stack trace. org.json's getString also turns numbers
     * and booleans into their text.
     */
    public static String getString(JSONObject jsonObject, String key) {
        String result = "";
        try {
            return jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * False both when the key is absent and when its value has another type, such as a single
     * object.
     */
    public static boolean hasJsonArray(JSONObject jsonObject, String key) {
        try {
            Object obj = jsonObject.get(key);
            if (obj instanceof JSONArray) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * False when the key is absent or its value is not an object, such as an array or a string.
     */
    public static boolean hasJsonObject(JSONObject jsonObject, String key) {
        try {
            Object obj = jsonObject.get(key);
            if (obj instanceof JSONObject) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
