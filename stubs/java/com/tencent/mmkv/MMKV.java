// 替身（stand-in）：腾讯 MMKV 键值存储的最小实现，供本工程在 JVM/Robolectric 下运行。
// 默认实例的键值保存在 <files>/kv/default.properties（Properties 格式），每次写入即落盘。
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class MMKV {

    private static String sDir;
    private static MMKV defaultInstance;

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (file.exists()) {
            try (InputStream input = new FileInputStream(file)) {
                values.load(input);
            } catch (IOException e) {
                throw new IllegalStateException("读取 " + file + " 失败", e);
            }
        }
    }

    /**
     * 以应用 files 目录下的 kv 目录存放数据，返回该目录路径
     */
    public static synchronized String initialize(Context context) {
        // Data goes into a Properties text file under a kv folder, not into the memory-mapped
        // files the library keeps under its own mmkv folder.
        File dir = new File(context.getFilesDir(), "kv");
        dir.mkdirs();
        sDir = dir.getAbsolutePath();
        defaultInstance = null;
        return sDir;
    }

    public static synchronized MMKV defaultMMKV() {
        if (sDir == null) {
            throw new IllegalStateException("MMKV 尚未初始化，请先调用 initialize(context)");
        }
        if (defaultInstance == null) {
            defaultInstance = new MMKV(new File(sDir, "default.properties"));
        }
        return defaultInstance;
    }

    public synchronized String getString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    /**
     * Returns whether the file write succeeded, whereas the library's putString returns the
     * editor. Each put here rewrites the whole file.
     */
    public synchronized boolean putString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        try (OutputStream output = new FileOutputStream(file)) {
            values.store(output, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
