/*
 * Keeps one value in memory and mirrors it as JSON in MMKV's default store, under a key each
 * subclass supplies. The stored JSON is read back once, when the provider is constructed.
 */
package org.cocos2dx.javascript.base;

import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;

import java.lang.reflect.Type;

import org.cocos2dx.javascript.util.GsonUtil;

public abstract class BaseProvider<T>{
    protected T t;

    public BaseProvider() {
        if (t == null) {
            String json = MMKV.defaultMMKV().getString(getCacheKey(), null);
            t = GsonUtil.fromJsonStr(json, getType());
        }
    }

    protected abstract Type getType();
    protected abstract String getCacheKey();

    public T get() {
        return t;
    }

    /**
     * put and delete write to storage at once; a held object changed in place reaches storage only
     * when save runs.
     */
    public void put(T t) {
        this.t = t;
        save();
    }

    public void delete() {
        this.t = null;
        save();
    }

    public void save() {
        MMKV.defaultMMKV().putString(getCacheKey(), new Gson().toJson(t));
    }
}
