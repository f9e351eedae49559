/*
 * Gives static access to the app's resources through BombApplication.app. It holds a Resources
 * reference captured once when the class loads, and uses ContextCompat for colors and drawables.
 * BombApplication.app must be set before this class is first touched, because the static
 * initializer dereferences it. getByteFromRaw reads a raw resource into a byte array and passes
 * the stream to FreeUtil.close in finally.
 */
package org.cocos2dx.javascript.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.io.InputStream;

import org.cocos2dx.javascript.BombApplication;

/**
 * 资源文件工具类
 */
public class ResUtil {
    /**
     * Captured once in the static block, so every later call reuses this same Resources instance.
     */
    private static Resources res;

    static {
        res = BombApplication.app.getResources();
    }

    public static Resources getResource() {
        return res;
    }

    public static int getColor(int id) {
        return ContextCompat.getColor(BombApplication.app, id);
    }

    public static float getDimension(int id) {
        return res.getDimension(id);
    }

    public static Drawable getDrawable(int id) {
        Drawable drawable = null;
        try {
            // Any exception, such as an unknown id, is caught here and yields a null drawable.
            drawable = ContextCompat.getDrawable(BombApplication.app, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    public static InputStream openRawResource(int resId) {
        return res.openRawResource(resId);
    }

    public static String getString(int id) {
        return res.getString(id);
    }

    public static String getString(int id, Object... args) {
        return res.getString(id, args);
    }

    public static String[] getStringArray(int id) {
        return res.getStringArray(id);
    }

    /**
     * 获取Raw资源
     */
    public static byte[] getByteFromRaw(int resId) {
        InputStream is = null;
        byte[] b = null;
        try {
            is = BombApplication.app.getResources().openRawResource(resId);
            // The buffer is sized from available() before the read; if opening the resource fails,
            // b stays null and null is returned.
            b = new byte[is.available()];
            is.read(b);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the read succeeds, including when the stream never opened and is
            // still null.
            FreeUtil.close(is);
        }
        return b;
    }
}
