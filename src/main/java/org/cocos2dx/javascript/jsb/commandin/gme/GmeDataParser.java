/*
 * Turns the extras Bundle of a GME event Intent into a flat JSONObject keyed by extra name.
 * parseEventData hands the Intent to parseCommonData, which keeps strings, integers and booleans
 * as JSON values, turns string arrays into JSONArrays and stores any other type as its toString
 * text.
 */
package org.cocos2dx.javascript.jsb.commandin.gme;

import android.content.Intent;
import android.os.Bundle;

import com.gme.TMG.ITMGType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GME 数据解析器
 * 将 GME SDK 返回的数据转换为 JSON 格式
 */
public class GmeDataParser {

    /**
     * 解析 GME 事件数据
     */
    public static JSONObject parseEventData(ITMGType.ITMG_MAIN_EVENT_TYPE eventType, Intent data)
            throws Exception {
        // 直接返回 JSON 格式的数据
        return parseCommonData(data);
    }

    /**
     * 通用数据解析
     */
    private static JSONObject parseCommonData(Intent data) throws Exception {
        JSONObject result = new JSONObject();
        Bundle bundle = data.getExtras();

        // An Intent with no extras yields an empty object.
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Null values are skipped, so the key is absent from the result rather than
                // present as JSON null.
                if (value != null) {
                    if (value instanceof String) {
                        result.put(key, value);
                    } else if (value instanceof Integer) {
                        // Long, Float and Double are not Integer, so they reach the toString
                        // branch: a Long 5 is stored as the string "5".
                        result.put(key, value);
                    } else if (value instanceof Boolean) {
                        result.put(key, value);
                    } else if (value instanceof String[]) {
                        JSONArray array = new JSONArray();
                        for (String v : (String[]) value) {
                            array.put(v);
                        }
                        result.put(key, array);
                    } else {
                        // 尝试转换为字符串
                        result.put(key, value.toString());
                    }
                }
            }
        }

        return result;
    }

}
