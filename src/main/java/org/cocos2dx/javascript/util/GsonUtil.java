/*
 * Converts between objects and JSON with one shared Gson instance. Each method logs any exception
 * and returns null, or the supplied default, instead of throwing. getFromJsonStr walks a
 * dot-separated path through nested objects with org.json and hands only the final value to Gson.
 */
package org.cocos2dx.javascript.util;

import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class GsonUtil {

    private static final String TAG = "GsonUtil";
    /**
     * Public and non-final, so reassigning it changes the behaviour of every method in this class.
     */
    public static Gson gson = new Gson();

    private GsonUtil() {
    }

    public static <T> String toJsonString(T obj) {
        String result = null;
        try {
            result = gson.toJson(obj);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    public static <T> T fromJsonStr(String jsonStr, Class<T> c) {
        T result = null;
        try {
            result = gson.fromJson(jsonStr, c);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    public static <T> T fromJsonStr(String jsonStr, Type t) {
        T result = null;
        try {
            result = gson.fromJson(jsonStr, t);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * 从jsonStr中根据字段path获取字段对象
     *
     * @param jsonStr    jsonStr
     * @param path       字段路径，按"."拆分
     * @param classOfT   目标类型
     * @param defaultVal 取不到时返回的默认值
     */
    public static <T> T getFromJsonStr(String jsonStr, String path, Class<T> classOfT, T defaultVal) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // A path such as "a.b.c" splits into three keys, and the first two must name nested
            // objects.
            String[] paths = path.split("\\.");
            if (paths == null || paths.length == 0) {
                return defaultVal;
            }
            for (int i = 0; i < paths.length; i++) {
                // Only the last segment is converted. Earlier segments descend through
                // getJSONObject, which throws when a value is missing or isn't an object, and that
                // ends in defaultVal.
                if (i >= paths.length - 1) {
                    Object value = jsonObject.get(paths[i]);
                    // String values are re-quoted so Gson reads them as JSON strings, so hi
                    // becomes "\"hi\"". Other values go through toString, which gives JSON text
                    // for objects and arrays and "null" for JSON null, and "null" makes Gson
                    // return null rather than the default.
                    return gson.fromJson(value instanceof String ? JSONObject.quote((String) value) : value.toString(), classOfT);
                }
                jsonObject = jsonObject.getJSONObject(paths[i]);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return defaultVal;
    }
}
