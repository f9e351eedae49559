/*
 * Thin static pass-throughs to android.util.Log that the Cocos script side can call, grouped by
 * level as d, i, w, e and v. Overloads without a tag log under "JsbLogUtil". The Throwable
 * overloads print the full stack trace through Log.getStackTraceString, and the three-argument e
 * places the message on its own line above the trace.
 */
package org.cocos2dx.javascript.util;

import android.util.Log;

/**
 * 直接调用 android Log 打印日志，供 cocos 调用
 */
public class JsbLogUtil {

    private static final String TAG = "JsbLogUtil";

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }

    public static void e(String tag, Throwable e) {
        Log.e(tag, Log.getStackTraceString(e));
    }

    public static void e(String tag, String message, Throwable e) {
        Log.e(tag, message + '\n' + Log.getStackTraceString(e));
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }
}
