/*
 * Hands a downloaded package file to the system installer. install() first checks that the
 * activity, path and file are valid. On Android 8.0 and later it requires the per-app permission
 * to install unknown sources; if that is missing, it opens the settings screen and stops, so the
 * caller must call install() again once permission is granted. The file is then shared through
 * FileProvider on 7.0 and later, or as a plain file URI on older versions.
 */
package org.cocos2dx.javascript.version;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;

import org.cocos2dx.javascript.util.JsbLogUtil;

public class ApkInstaller {

    private static final String TAG = "ApkInstaller";
    /**
     * The request code under which the unknown-sources settings screen reports back to the
     * activity's onActivityResult.
     */
    private static final int REQUEST_CODE_INSTALL = 10086;

    /**
     * 安装APK文件
     */
    public static void install(Activity activity, String apkFilePath) {
        if (activity == null || apkFilePath == null) {
            JsbLogUtil.e(TAG, "Activity或APK路径为空");
            return;
        }

        File apkFile = new File(apkFilePath);
        if (!apkFile.exists()) {
            JsbLogUtil.e(TAG, "APK文件不存在: " + apkFilePath);
            return;
        }

        // 检查安装权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                JsbLogUtil.i(TAG, "请求安装权限");
                requestInstallPermission(activity);
                return;
            }
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the installer in its own task, separate from the game activity's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android 7.0及以上使用FileProvider
                apkUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    apkFile
                );
                // Lets the installer read the content URI without holding storage permission
                // itself.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                apkUri = Uri.fromFile(apkFile);
            }

            // The package-archive MIME type is what routes this VIEW intent to the system package
            // installer.
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            activity.startActivity(intent);

            JsbLogUtil.i(TAG, "启动APK安装");

        } catch (Exception e) {
            JsbLogUtil.e(TAG, "安装APK失败: " + e.getMessage());
        }
    }

    /**
     * 检查安装权限
     */
    public static boolean hasInstallPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return activity.getPackageManager().canRequestPackageInstalls();
        }
        // Below O, installing from unknown sources is a single system-wide setting that an app
        // cannot query here, so the answer is always true.
        return true;
    }

    /**
     * 请求安装权限
     */
    public static void requestInstallPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_CODE_INSTALL);
        }
    }
}
