/*
 * Callbacks for a download's finished file, its progress percentage, or its failure.
 */
package org.cocos2dx.javascript.common.downloader;

import java.io.File;

public interface DownloadListener {
    void onDownloadSuccess(File file);
    void onDownloading(int progress);
    void onDownloadFailed(Exception e);
}
