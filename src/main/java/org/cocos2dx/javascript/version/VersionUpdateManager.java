/*
 * Coordinates the in-app update flow as a process-wide singleton. checkUpdate() asks the server
 * for the latest VersionInfo and compares it with the installed version name one numeric part at a
 * time. If a newer version exists, it shows a VersionUpdateDialog on the UI thread. The dialog's
 * update button starts ApkDownloader, whose main-thread callbacks feed progress and errors back
 * into the same dialog. On success, the dialog is closed and ApkInstaller takes over. destroy()
 * tears down the current dialog and download so the next check starts fresh.
 */
package org.cocos2dx.javascript.version;

import android.app.Activity;

import com.talvavia.network.base.ApiHelper;
import com.talvavia.network.beans.BaseResponse;
import com.talvavia.network.errorhandler.ResponseThrowable;
import com.talvavia.network.observer.BaseObserver;

import io.reactivex.disposables.Disposable;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.bean.VersionInfo;
import org.cocos2dx.javascript.network.BCNetWorkApi;
import org.cocos2dx.javascript.util.JsbLogUtil;
import org.cocos2dx.javascript.util.PkgUtil;

public class VersionUpdateManager {

    private static final String TAG = "VersionUpdateManager";

    /**
     * Created lazily by getInstance() and kept for the life of the process.
     */
    private static VersionUpdateManager instance;
    /**
     * The most recently shown dialog; the download callbacks always update this field, not a
     * captured dialog.
     */
    private VersionUpdateDialog updateDialog;
    /**
     * Created with the first activity that starts a download and reused for later downloads until
     * destroy().
     */
    private ApkDownloader apkDownloader;

    private VersionUpdateManager() {
    }

    public static VersionUpdateManager getInstance() {
        // Double-checked locking: the lock is taken only while the instance is still missing, and
        // the check is repeated inside it so only one instance is built.
        if (instance == null) {
            synchronized (VersionUpdateManager.class) {
                if (instance == null) {
                    instance = new VersionUpdateManager();
                }
            }
        }
        return instance;
    }

    /**
     * 检查版本更新
     */
    public void checkUpdate(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            JsbLogUtil.w(TAG, "Activity无效，跳过版本检查");
            return;
        }

        // Read now, on the calling thread, and carried into the async callback for the comparison.
        String currentVersion = PkgUtil.getAppVersionName(activity);
        JsbLogUtil.i(TAG, "开始检查版本更新，当前版本: " + currentVersion +
                     ", 渠道: " + PkgUtil.getChannel(BombApplication.app));

        ApiHelper.request(BCNetWorkApi.getAccountService().checkVersion(), new BaseObserver<BaseResponse<VersionInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
            }

            @Override
            public void onSuccess(BaseResponse<VersionInfo> response) {
                // The response payload is used without a null check, so a response with no data
                // would throw here.
                VersionInfo versionInfo = response.data;
                JsbLogUtil.i(TAG, "版本检查成功，最新版本: " + versionInfo.latest_version);
                handleVersionInfo(activity, currentVersion, versionInfo);
            }

            @Override
            public void onFailure(ResponseThrowable throwable) {
                // A failed check is only logged; the user sees nothing and the game goes on.
                JsbLogUtil.e(TAG, "版本检查失败: " + throwable.getMessage());
            }
        });
    }

    /**
     * 处理版本信息
     */
    private void handleVersionInfo(Activity activity, String currentVersion, VersionInfo versionInfo) {
        // The activity is checked again because the response arrives some time after the request,
        // and the activity may have finished by then.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // 比较版本号
        if (!isNewVersionAvailable(currentVersion, versionInfo.latest_version)) {
            JsbLogUtil.i(TAG, "当前已是最新版本");
            return;
        }

        JsbLogUtil.i(TAG, "发现新版本: " + versionInfo.latest_version +
                     ", 强制更新: " + versionInfo.force_update);

        // 在主线程显示更新弹窗
        activity.runOnUiThread(() -> showUpdateDialog(activity, versionInfo));
    }

    /**
     * 显示更新弹窗
     */
    private void showUpdateDialog(Activity activity, VersionInfo versionInfo) {
        // 关闭之前的弹窗
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }

        updateDialog = new VersionUpdateDialog(activity, versionInfo);
        updateDialog.setOnUpdateClickListener(() -> {
            // 用户点击升级按钮
            startDownload(activity, versionInfo);
        });
        updateDialog.show();
    }

    /**
     * 开始下载
     */
    private void startDownload(Activity activity, VersionInfo versionInfo) {
        // Later downloads reuse the downloader, so it keeps the context of the activity it was
        // first created with.
        if (apkDownloader == null) {
            apkDownloader = new ApkDownloader(activity);
        }

        JsbLogUtil.i(TAG, "开始下载APK: " + versionInfo.download_url);

        // ApkDownloader posts every callback to the main executor, which is why the callbacks
        // below touch the dialog directly.
        apkDownloader.download(versionInfo.download_url, new ApkDownloader.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // 更新弹窗进度
                if (updateDialog != null) {
                    updateDialog.updateProgress(progress);
                }
            }

            @Override
            public void onSuccess(String filePath) {
                JsbLogUtil.i(TAG, "APK下载成功: " + filePath);

                // 关闭弹窗
                if (updateDialog != null) {
                    updateDialog.dismiss();
                }

                // 开始安装
                ApkInstaller.install(activity, filePath);
            }

            @Override
            public void onFailure(String error) {
                JsbLogUtil.e(TAG, "APK下载失败: " + error);

                // 显示错误信息
                if (updateDialog != null) {
                    // The dialog turns into a retry state; tapping retry calls startDownload
                    // again, which reuses the same downloader and file.
                    updateDialog.showDownloadError(error);
                }
            }
        });
    }

    /**
     * 比较版本号
     * @param currentVersion 当前版本号
     * @param latestVersion 最新版本号
     * @return true表示有新版本
     */
    private boolean isNewVersionAvailable(String currentVersion, String latestVersion) {
        // A missing version on either side counts as no update.
        if (currentVersion == null || latestVersion == null) {
            return false;
        }

        try {
            // 解析版本号，比如 "1.0.0" -> [1, 0, 0]
            String[] currentParts = currentVersion.split("\\.");
            String[] latestParts = latestVersion.split("\\.");

            // 逐位比较
            int maxLength = Math.max(currentParts.length, latestParts.length);

            for (int i = 0; i < maxLength; i++) {
                // Missing parts count as 0, so "1.0" and "1.0.0" compare as equal and give false.
                int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;

                if (latestPart > currentPart) {
                    return true;
                } else if (latestPart < currentPart) {
                    return false;
                }
            }

            // 所有位都相等，说明版本相同
            return false;

        } catch (Exception e) {
            // A part that is not a plain integer, such as "0-beta", throws NumberFormatException
            // and is treated as no update.
            JsbLogUtil.e(TAG, "版本号比较失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 销毁资源
     */
    public void destroy() {
        // Fields are cleared after teardown, so the next download builds a new downloader with the
        // activity current at that time.
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        if (apkDownloader != null) {
            apkDownloader.cancel();
            apkDownloader = null;
        }
    }
}
