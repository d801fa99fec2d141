/*
 * Joins the first candidate word of each "ws" entry in a dictation result into one string.
 */
package com.valnotro.cloudlib.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析语音听写结果
 */
public class JsonParser {
    private static final String TAG = "---JsonParser---";

    /**
     * {"sn":1,"ws":[{"cw":[{"w":"今天"}]},{"cw":[{"w":"天气"}]}]} -> "今天天气"（每个 ws 取第一个候选词）
     */
    public static String parseIatResult(String json) {
        StringBuilder ret = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                // Only candidate 0 of each "cw" array is used; the other candidates are ignored.
                ret.append(items.getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "parseIatResult: " + json, e);
        }
        return ret.toString();
    }
}
