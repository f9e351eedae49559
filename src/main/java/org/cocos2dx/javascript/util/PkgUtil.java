/*
 * Reads package facts from PackageManager: this app's version code and name, whether another
 * package is present, and the CHANNEL value from the manifest meta-data. Lookup failures are
 * caught and turned into fallbacks of 0, "", false or null rather than thrown.
 */
package org.cocos2dx.javascript.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.talvavia.network.utils.LogUtil;

public class PkgUtil {

    public static long getAppVersionCode(Context context) {
        long appVersionCode = 0;
        try {
            PackageInfo packageInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists only from API 28 (P). Older devices read the int
            // versionCode field, which widens to long without loss.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                appVersionCode = packageInfo.getLongVersionCode();
            } else {
                appVersionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(e);
        }
        return appVersionCode;
    }

    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionName can itself be null when the manifest sets none, so callers can get null
            // as well as "".
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(e);
        }
        return versionName;
    }

    /**
     * 检查是否安装了指定包名的app
     *
     * @param context App上下文
     * @param pkgName 待检查的包名
     * @return 是否安装
     */
    public static boolean checkApkExist(Context context, String pkgName) {
        // An empty or null package name returns false before PackageManager is queried.
        if (StringUtil.isEmpty(pkgName)) {
            return false;
        }

        try {
            context.getPackageManager()
                    .getApplicationInfo(pkgName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getChannel(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            // A missing meta-data bundle throws a NullPointerException here, which the broad catch
            // absorbs before returning null. An empty CHANNEL value also ends in null.
            String channelName = bundle.getString("CHANNEL");
            if (!StringUtil.isEmpty(channelName)) {
                return channelName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
