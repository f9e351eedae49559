/*
 * Holds one process-wide string-to-string map, persisted under a single MMKV key; the map is
 * created on first write.
 */
package org.cocos2dx.javascript.base;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class KVProvider extends BaseProvider<Map<String, String>>{

    private static final String CACHE_KEY = "_BOMB_KEY_VALUE_";

    public static final String KEY_TD_ID = "_KEY_TD_ID_";

    private static KVProvider instance = new KVProvider();

    public static KVProvider getInst() {
        return instance;
    }

    @Override
    protected Type getType() {
        return new TypeToken<Map<String, String>>() {}.getType();
    }

    @Override
    protected String getCacheKey() {
        return CACHE_KEY;
    }
    
    /**
     * The first write stores an empty map. Each entry then changes only the in-memory map until
     * save, put or delete next runs.
     */
    public void putV(String k, String v) {
        if (get() == null) {
            put(new HashMap<>());
        }

        get().put(k, v);
    }

    /**
     * Returns null both for a missing key and when no map has been stored yet.
     */
    public String getV(String k) {
        if (get() == null) {
            return null;
        }

        return get().get(k);
    }

}
