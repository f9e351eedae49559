/*
 * Handles the "preDownload" command by fetching each URL in urlList into the app cache on a new
 * background thread. Files are stored under a cache subdirectory named after type, with the MD5 of
 * the URL as the file name, so a URL already fetched is found and skipped on later runs. An empty
 * list only logs and returns.
 */
package org.cocos2dx.javascript.jsb.commandin.predownload;

import android.app.Activity;

import com.talvavia.network.utils.DigestUtil;
import com.talvavia.network.utils.LogUtil;

import java.io.File;
import java.util.List;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.common.downloader.DownloadListener;
import org.cocos2dx.javascript.common.downloader.FileDownloader;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.CollectionUtil;
import org.cocos2dx.javascript.util.StringUtil;

public class PreDownloadCommandIn extends BaseCommandIn {

    public static final int TYPE_GIFT = 1;
    public int           type;
    public List<String> urlList;

    @Override
    public String getCommandName() {
        return "preDownload";
    }

    @Override
    public void onCommand() {
        if (CollectionUtil.isEmpty(urlList)) {
            LogUtil.e("preDownload", "预下载，接收到的加载内容为空");
            return;
        }
        // The loop and every download run off the calling thread; onCommand returns before any
        // file is fetched.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    private void download() {
        Activity activity = BombApplication.getCurrentActivity();
        // Empty or blank entries are skipped rather than ending the loop, so later URLs still
        // download.
        int size = CollectionUtil.size(urlList);
        for (int i = 0; i < size; i++) {
            String url = urlList.get(i);
            if (StringUtil.isEmpty(url)) {
                continue;
            }
            String md5Str = DigestUtil.md5(url);
            // For example, type 1 and a URL hashing to abc… give cacheDir/1/abc…; the same URL
            // always maps to the same file.
            File typeDir = new File(activity.getCacheDir(), type + "");
            File file = new File(typeDir, md5Str);
            if (file.exists()) {
                LogUtil.e("preDownload", "预下载，一条任务已存在缓存，不需要重复下载," + i);
                continue;
            }
            FileDownloader downloader = new FileDownloader();
            // Each URL is handed to downloadSync in turn, and only success is logged.
            downloader.downloadSync(url, file.getParent(), file.getName(), new DownloadListener() {
                @Override
                public void onDownloading(int rate) {

                }

                @Override
                public void onDownloadSuccess(File file) {
                    LogUtil.e("预下载，一条任务完成，file=" + file.getAbsolutePath());
                }

                @Override
                public void onDownloadFailed(Exception e) {

                }
            });
        }
    }
}
