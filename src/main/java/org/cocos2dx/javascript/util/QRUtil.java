/*
 * Renders text as a QR code bitmap. ZXing's QRCodeWriter builds a BitMatrix at the requested size,
 * and each set module becomes color_black and each clear one color_white in an ARGB_8888 bitmap.
 * The charset, error-correction and margin hints are added only when their strings are non-empty.
 * Empty text, a negative size or a WriterException give null.
 */
package org.cocos2dx.javascript.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QRUtil {

    public static Bitmap createQRCodeBitmap(String text, int widthPix, int heightPix, String character_set, String ecl, String margin, int color_black, int color_white) {
        if (StringUtil.isEmpty(text) || widthPix < 0 || heightPix < 0)
            return null;
        try {
            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            if (!StringUtil.isEmpty(character_set))
                hst.put(EncodeHintType.CHARACTER_SET, character_set);
            if (!StringUtil.isEmpty(ecl))
                hst.put(EncodeHintType.ERROR_CORRECTION, ecl);/*容错级别 */
            if (!StringUtil.isEmpty(margin))
                hst.put(EncodeHintType.MARGIN, margin);//外边距
            BitMatrix bitMatrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE,
                    widthPix, heightPix, hst);
            // Row-major buffer: pixel (x, y) sits at y * widthPix + x, so with width 200 the point
            // (5, 2) lands at index 405. This layout must match the stride widthPix passed to
            // setPixels.
            int[] pixels = new int[widthPix * heightPix];
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    if (bitMatrix.get(x, y)) {//判断是否是黑块
                        pixels[y * widthPix + x] = color_black;
                    } else {//空白
                        pixels[y * widthPix + x] = color_white;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            // Copies the whole buffer in one call, starting at offset 0 with one row per widthPix
            // entries.
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
            return bitmap;
        } catch (WriterException e) {
            return null;
        }
    }

}
