// 替身（stand-in）：SVGA 动画播放库的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.opensource.svgaplayer;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * 动画文件解析器（进程内共享一个，经 SVGAParser.Companion.shareParser() 取得）。
 * 替身只把流读完：读到字节时回调 onComplete，流为 null、为空或读失败时回调 onError（都在调用线程上）。
 */
public class SVGAParser {

    private static final SVGAParser sShareParser = new SVGAParser();

    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    public static class Companion {
        public static SVGAParser shareParser() {
            return sShareParser;
        }
    }

    /**
     * 替身不需要 Context
     */
    public void init(Context context) {
    }

    /**
     * cacheKey is ignored and nothing is cached. The library's parser decodes on a worker thread
     * and posts the result back, whereas here either callback runs before this method returns.
     */
    public void decodeFromInputStream(InputStream inputStream, String cacheKey, ParseCompletion callback, boolean closeInputStream) {
        long size = 0;
        if (inputStream != null) {
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = inputStream.read(buffer)) != -1) {
                    size += n;
                }
            } catch (IOException e) {
                size = 0;
            } finally {
                if (closeInputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        if (size == 0) {
            callback.onError();
        } else {
            callback.onComplete(new SVGAVideoEntity());
        }
    }
}
