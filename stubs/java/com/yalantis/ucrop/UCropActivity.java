// 替身（stand-in）：uCrop 的裁剪界面，不显示界面，直接按参数裁剪并返回结果，供本工程在 JVM/Robolectric 下运行。
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 读源图，按宽高比居中裁剪，缩放到最大尺寸以内，以 JPEG 写到目标 Uri，
 * 成功返回 RESULT_OK 与输出 Uri，失败返回 UCrop.RESULT_FAILED。
 * 例：4000x3000 的源图，比例 1:1、最大 300x300，得到 300x300。
 */
public class UCropActivity extends Activity {

    private static final String TAG = "UCropActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(UCrop.KEY_SOURCE);
        Uri destination = intent.getParcelableExtra(UCrop.KEY_TARGET);
        try {
            crop(source, destination,
                    intent.getFloatExtra(UCrop.KEY_RATIO_X, 0),
                    intent.getFloatExtra(UCrop.KEY_RATIO_Y, 0),
                    intent.getIntExtra(UCrop.KEY_MAX_WIDTH, 0),
                    intent.getIntExtra(UCrop.KEY_MAX_HEIGHT, 0));
            // Success is set straight away, carrying only the target Uri. There is no crop screen,
            // so RESULT_CANCELED, which uCrop returns when the user backs out, never occurs here.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.KEY_TARGET, destination));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "裁剪失败", e);
            // No error is put into a result Intent, so a caller gets no Throwable like the one
            // uCrop's getError returns.
            setResult(UCrop.RESULT_FAILED);
        }
        finish();
    }

    private void crop(Uri source, Uri destination, float ratioX, float ratioY, int maxWidth, int maxHeight)
            throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = open(source)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("无法读取图片: " + source);
        }

        // 源图上的裁剪区域与输出尺寸
        float ratio = ratioX > 0 && ratioY > 0 ? ratioX / ratioY : (float) options.outWidth / options.outHeight;
        float cropWidth = Math.min(options.outWidth, options.outHeight * ratio);
        float cropHeight = cropWidth / ratio;
        float scale = 1f;
        if (maxWidth > 0 && maxHeight > 0) {
            scale = Math.min(1f, Math.min(maxWidth / cropWidth, maxHeight / cropHeight));
        }
        int outWidth = Math.max(1, Math.round(cropWidth * scale));
        int outHeight = Math.max(1, Math.round(cropHeight * scale));

        // 按 2 的幂降采样解码，解码后的裁剪区域仍不小于输出尺寸
        int sample = 1;
        while (cropWidth / (sample * 2) >= outWidth && cropHeight / (sample * 2) >= outHeight) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap decoded;
        try (InputStream in = open(source)) {
            decoded = BitmapFactory.decodeStream(in, null, options);
        }
        if (decoded == null) {
            throw new IOException("无法解码图片: " + source);
        }

        int width = Math.min(decoded.getWidth(), Math.round(decoded.getHeight() * ratio));
        int height = Math.min(decoded.getHeight(), Math.round(width / ratio));
        int x = (decoded.getWidth() - width) / 2;
        int y = (decoded.getHeight() - height) / 2;
        Bitmap cropped = Bitmap.createBitmap(decoded, x, y, Math.max(1, width), Math.max(1, height));
        Bitmap result = Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true);

        try (OutputStream out = ContentResolver.SCHEME_FILE.equals(destination.getScheme())
                ? new FileOutputStream(destination.getPath())
                : getContentResolver().openOutputStream(destination)) {
            if (out == null) {
                throw new IOException("无法写入: " + destination);
            }
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (result != cropped) {
            result.recycle();
        }
        if (cropped != decoded) {
            cropped.recycle();
        }
        decoded.recycle();
    }

    private InputStream open(Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("无法打开: " + uri);
        }
        return in;
    }
}
