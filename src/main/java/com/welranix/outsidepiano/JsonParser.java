package com.welranix.outsidepiano;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads iFlytek dictation results.
 */
public class JsonParser {

    /**
     * Joins the words of one dictation result, the first candidate of each "ws" entry; "" for
     * JSON it cannot read.
     */
    public static String parseIatResult(String json) {
        StringBuilder result = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                result.append(candidates.getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            return "";
        }
        return result.toString();
    }
}
