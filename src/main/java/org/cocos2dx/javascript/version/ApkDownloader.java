/*
 * Downloads an update package over HTTP into one fixed file in app storage and reports back
 * through a listener. download() runs the whole transfer on its own new thread with a blocking
 * OkHttp call and streams the body to disk. Each progress change, the finished path and every
 * failure are posted to the main executor, so listener code may touch views directly. The call in
 * progress is kept in a field so cancel() can abort it from another thread.
 */
package org.cocos2dx.javascript.version;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.cocos2dx.javascript.util.JsbLogUtil;

public class ApkDownloader {

    private static final String TAG = "ApkDownloader";
    /**
     * Used both to pick the storage directory and to reach the main executor for listener
     * callbacks.
     */
    private Context context;
    /**
     * Set on the worker thread in download() and read by cancel(); it holds only the most recent
     * call.
     */
    private Call downloadCall;

    public interface DownloadListener {
        void onProgress(int progress);
        void onSuccess(String filePath);
        void onFailure(String error);
    }

    public ApkDownloader(Context context) {
        this.context = context;
    }

    /**
     * 下载APK文件
     */
    public void download(String downloadUrl, DownloadListener listener) {
        // Every call builds a new client and a new thread; nothing stops two downloads from
        // writing the same file at once.
        new Thread(() -> {
            try {
                // 创建OkHttpClient
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build();

                // 创建请求
                Request request = new Request.Builder()
                        .url(downloadUrl)
                        .build();

                // 执行同步请求
                downloadCall = client.newCall(request);
                // Blocks the worker thread. If cancel() runs meanwhile, OkHttp makes this call or
                // a later body read throw an IOException, which the catch below turns into
                // onFailure.
                Response response = downloadCall.execute();
                // A non-2xx status such as 404 is reported as "下载失败: 404".
                if (!response.isSuccessful()) {
                    response.close();
                    notifyFailure(listener, "下载失败: " + response.code());
                    return;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    notifyFailure(listener, "下载失败: 响应体为空");
                    return;
                }

                // OkHttp returns -1 when the length is unknown, and in that case no progress is
                // reported at all.
                long contentLength = body.contentLength();
                JsbLogUtil.i(TAG, "APK文件大小: " + contentLength + " bytes");

                // 准备文件
                File apkFile = getApkFile();
                if (apkFile == null) {
                    response.close();
                    notifyFailure(listener, "创建文件失败");
                    return;
                }

                // 写入文件
                InputStream inputStream = body.byteStream();
                // Writes into the empty file that getApkFile just created, so each run replaces
                // the previous one.
                FileOutputStream outputStream = new FileOutputStream(apkFile);

                byte[] buffer = new byte[8192];
                int bytesRead;
                long totalBytesRead = 0;
                int lastProgress = 0;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;

                    // 计算进度
                    if (contentLength > 0) {
                        // Multiplying before dividing keeps the whole-percent value exact, and the
                        // long type prevents overflow. For example, 4096 bytes read of 10000 gives
                        // 409600 / 10000 = 40.
                        int progress = (int) ((totalBytesRead * 100) / contentLength);
                        // Only a change in whole percent posts a callback, so there are at most
                        // about 100 per download. lastProgress starts at 0, so 0% is never sent.
                        if (progress != lastProgress && listener != null) {
                            lastProgress = progress;
                            context.getMainExecutor().execute(() -> listener.onProgress(progress));
                        }
                    }
                }

                outputStream.flush();
                outputStream.close();
                inputStream.close();

                JsbLogUtil.i(TAG, "APK下载完成: " + apkFile.getAbsolutePath());

                // 通知成功
                if (listener != null) {
                    String path = apkFile.getAbsolutePath();
                    // The path is copied into a local variable first so the posted lambda captures
                    // an effectively final value.
                    context.getMainExecutor().execute(() -> listener.onSuccess(path));
                }

            } catch (Exception e) {
                JsbLogUtil.e(TAG, "下载异常: " + e.getMessage());
                notifyFailure(listener, e.getMessage());
            }
        }).start();
    }

    /**
     * 取消下载
     */
    public void cancel() {
        if (downloadCall != null) {
            downloadCall.cancel();
        }
    }

    /**
     * 获取APK文件
     */
    private File getApkFile() {
        try {
            File dir;
            // When external storage is mounted, the app's own Downloads directory is used;
            // otherwise the file goes to internal app storage.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            } else {
                dir = context.getFilesDir();
            }

            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }

            // The fixed name means only one package file exists at a time; an older copy is
            // deleted before the new file is created.
            File apkFile = new File(dir, "update.apk");
            if (apkFile.exists()) {
                apkFile.delete();
            }

            apkFile.createNewFile();
            return apkFile;
        } catch (Exception e) {
            JsbLogUtil.e(TAG, "创建APK文件失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 通知失败
     */
    private void notifyFailure(DownloadListener listener, String error) {
        // With a null listener, failures are silently dropped, just as progress and success are.
        if (listener != null) {
            context.getMainExecutor().execute(() -> listener.onFailure(error));
        }
    }
}
