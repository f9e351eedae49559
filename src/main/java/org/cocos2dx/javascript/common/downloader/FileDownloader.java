/*
 * Downloads a URL with OkHttp into a directory. The body is copied into a timestamp-suffixed
 * temporary file, which is renamed to the requested name only after the whole body has been
 * copied. Progress, success and failure reach the listener through ThreadUtil.post, while the
 * calling thread does all network and file I/O.
 */
package org.cocos2dx.javascript.common.downloader;

import com.talvavia.network.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.cocos2dx.javascript.util.ThreadUtil;

public class FileDownloader {

    /**
     * Runs the request synchronously, so it must not be called on the Android main thread. Returns
     * null only when the request itself throws IOException. Otherwise it returns dir/fileName even
     * if the download failed; an error status, copy or rename error reaches the listener through
     * onDownloadFailed.
     */
    public File downloadSync(String url, String dir, final String fileName, final DownloadListener listener) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        // A new client is built on every call, so no client instance or settings are shared
        // between downloads.
        OkHttpClient okHttpClient = new OkHttpClient();
        try {
            Response response = okHttpClient.newCall(request).execute();

            InputStream is = null;
            byte[] buf = new byte[2048];
            int len = 0;
            FileOutputStream fos = null;

            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                // If the directory cannot be created, opening the output stream throws, and that
                // error goes to onDownloadFailed.
                dirFile.mkdirs();
            }

            // The suffix keeps a partial copy off the final name; for example, a.apk is written as
            // a.apk_ followed by the current milliseconds.
            File tempFile = new File(dirFile, fileName + "_" + System.currentTimeMillis());
            try {
                ResponseBody body = response.body();
                is = body.byteStream();
                // 404、500 等错误状态的内容不当作文件
                if (!response.isSuccessful()) {
                    // Thrown inside the inner try, so it reaches the listener rather than the
                    // outer catch.
                    throw new IOException("下载失败: " + response.code());
                }
                // contentLength is -1 when the length is unknown; total is then not positive, and
                // no progress is posted.
                long total = body.contentLength();
                fos = new FileOutputStream(tempFile);
                long sum = 0;
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    sum += len;
                    // Example: 1024 of 4096 bytes gives 25. This is posted once per 2048-byte
                    // read, only when the length is known.
                    final int progress = (int) (sum * 1.0f / total * 100);
                    // 下载中回调
                    if (null != listener && total > 0) {
                        // progress is a final local, so each posted Runnable reports the value
                        // computed for its own chunk.
                        ThreadUtil.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloading(progress);
                            }
                        });
                        
                    }

                }
                fos.flush();

                // 下载完成
                final File finalFile = new File(dirFile, fileName);
                boolean renamed = false;
                try {
                    renamed = tempFile.renameTo(finalFile);
                } catch (Exception e) {
                }
                // After a successful rename the temporary file no longer exists, so this delete
                // does nothing; after a failed rename it removes the partial copy.
                tempFile.delete();
                if (!renamed) {
                    throw new IOException("重命名失败: " + finalFile);
                }

                if (null != listener) {
                    ThreadUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadSuccess(finalFile);
                        }
                    });
                }

            } catch (final Exception e) {
                // Status, copy, rename and stream errors from the block above all end here: they
                // are logged and posted to onDownloadFailed.
                LogUtil.e(e);

                if (listener != null) {
                    ThreadUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadFailed(e);
                        }
                    });
                }
            } finally {
                // Both streams are closed whether or not the copy succeeded; a close error is only
                // logged.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    LogUtil.e(e);
                }

            }
        } catch (IOException e) {
            // Reached only when execute itself throws, before any stream is opened; the listener
            // gets no callback, so callers must handle null.
            LogUtil.e(e);
            return null;
        }
        return new File(dir, fileName);
    }
    
}
