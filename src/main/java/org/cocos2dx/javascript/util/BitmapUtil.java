/*
 * Turns Bitmaps into JPEG or PNG bytes, or into a PNG file on disk. The JPEG path lowers quality
 * to meet a size limit; the PNG paths are lossless.
 */
package org.cocos2dx.javascript.util;

import android.graphics.Bitmap;

import com.talvavia.network.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩与保存工具
 */
public class BitmapUtil {

    /**
     * 以 JPEG 压缩，质量逐步降低直到不超过 maxKb KB（质量最低到 10）
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, int maxKb) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        // Each pass re-encodes the original bitmap 10 quality points lower, at most nine times.
        // With maxKb 50 the limit is 51200 bytes; if quality 90 yields 48000 bytes the loop stops
        // there. If quality 10 is still too large, those bytes are returned anyway.
        while (output.size() > maxKb * 1024 && quality > 10) {
            // Clears the previous attempt so the output holds only the latest encoding.
            output.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        }
        return output.toByteArray();
    }

    /**
     * 无损 PNG 字节
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    /**
     * 把图片以 PNG 写入目录 dirPath，文件名按时间生成；写入失败返回 null
     */
    public static File saveImage(Bitmap bitmap, String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            // If the directory still cannot be created, opening the stream below throws
            // FileNotFoundException, an IOException, and null is returned.
            dir.mkdirs();
        }
        File file = new File(dir, "share_" + System.currentTimeMillis() + ".png");
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.flush();
            return file;
        } catch (IOException e) {
            LogUtil.e(e);
            return null;
        } finally {
            // Closes the stream on success and on failure.
            FreeUtil.close(output);
        }
    }
}
