/*
 * Reports whether a file or directory exists at a path, given whole or as a parent plus child name
 * and resolved by java.io.File.
 */
package org.cocos2dx.javascript.util;

import java.io.File;

public class FileUtil {
    /**
     * 判断文件或文件夹是否存在
     */
    public static boolean exists(String path) {
        return (new File(path)).exists();
    }

    public static boolean exists(String parent, String child) {
        return (new File(parent, child)).exists();
    }

    public static boolean exists(File parent, String child) {
        return (new File(parent, child)).exists();
    }
}
