/*
 * Base64-encodes a string's bytes in the platform default charset without line breaks and wraps
 * the result in double quotes, so "ab" becomes "\"YWI=\"". A null input throws inside the try, is
 * caught, and yields null.
 */
package org.cocos2dx.javascript.util;

import android.util.Base64;

public class Base64Util {
    /**
     * base64编码，结果带双引号
     */
    public static String base64Encode(String str) {
        String ret = null;
        try {
            ret = "\"" + Base64.encodeToString(str.getBytes(), Base64.NO_WRAP) + "\"";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
