// 替身（stand-in）：Luban 图片压缩库，供本工程在 JVM/Robolectric 下运行。
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 不超过 ignoreBy KB 的文件原样返回；其余解码后重新编码为 JPEG（质量 60，长边超过 1280 时按 2 的幂缩小），
 * 写到目标目录，文件名由重命名回调给出（没有回调时用时间戳）。
 */
public class Luban {

    private static final int QUALITY = 60;
    private static final int LONG_SIDE = 1280;

    private final Builder mBuilder;

    private Luban(Builder builder) {
        mBuilder = builder;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    private List<File> compressAll() throws IOException {
        List<File> results = new ArrayList<>();
        for (File file : mBuilder.mFiles) {
            results.add(compress(file));
        }
        return results;
    }

    private File compress(File source) throws IOException {
        if (source.length() <= mBuilder.mIgnoreSize * 1024L) {
            return source;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = new FileInputStream(source)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int longSide = Math.max(options.outWidth, options.outHeight);
        options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the halved long side is still at least 1280. For example,
        // a 4000 px side gives 2, because 4000 / 4 = 1000 < 1280. Luban's computeSize uses its own
        // ratio-based thresholds instead.
        while (longSide / (options.inSampleSize * 2) >= LONG_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("无法解码图片: " + source);
        }

        File dir = mBuilder.mTargetDir != null ? new File(mBuilder.mTargetDir)
                : new File(mBuilder.mContext.getCacheDir(), "luban_disk_cache");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("无法创建目录: " + dir);
        }
        String name = mBuilder.mRenameListener != null ? mBuilder.mRenameListener.rename(source.getPath())
                : System.currentTimeMillis() + ".jpg";
        File target = new File(dir, name);
        try (OutputStream out = new FileOutputStream(target)) {
            // Always JPEG with no EXIF rotation; Luban rotates JPEGs by their orientation tag and
            // can keep PNG when focusAlpha is set.
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        } finally {
            bitmap.recycle();
        }
        return target;
    }

    public static class Builder {
        private final Context mContext;
        private final List<File> mFiles = new ArrayList<>();
        private String mTargetDir;
        private OnRenameListener mRenameListener;
        private int mIgnoreSize = 100;

        Builder(Context context) {
            mContext = context;
        }

        public Builder setTargetDir(String targetDir) {
            mTargetDir = targetDir;
            return this;
        }

        public Builder setRenameListener(OnRenameListener listener) {
            mRenameListener = listener;
            return this;
        }

        public Builder load(File file) {
            mFiles.add(file);
            return this;
        }

        /**
         * 不压缩的大小上限（KB）。
         */
        public Builder ignoreBy(int size) {
            mIgnoreSize = size;
            return this;
        }

        /**
         * 同步压缩，按 load 的顺序返回结果文件。
         */
        public List<File> get() throws IOException {
            return new Luban(this).compressAll();
        }
    }
}
