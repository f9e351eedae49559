/*
 * Null-safe string checks and comparison.
 */
package org.cocos2dx.javascript.util;

/**
 * 字符串工具类，null 与空串同样视为空
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        // A string of spaces has a length above zero, so it counts as not empty.
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 两个 null 视为相等
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
