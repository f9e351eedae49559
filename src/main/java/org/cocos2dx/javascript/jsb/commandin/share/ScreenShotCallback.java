/*
 * Reads the current GL frame as a full-screen RGBA image and hands it to a callback as a Bitmap.
 * The rows are flipped top to bottom in place before the copy, and the callback gets the bitmap on
 * the thread running onDrawFrame.
 */
package org.cocos2dx.javascript.jsb.commandin.share;

import android.content.res.Resources;
import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import kotlin.jvm.functions.Function1;

import org.cocos2dx.lib.Cocos2dxRendererOneShotCallback;

public class ScreenShotCallback implements Cocos2dxRendererOneShotCallback {

    private Function1<Bitmap, Void> callback;

    public ScreenShotCallback(Function1<Bitmap, Void> callback) {
        this.callback = callback;
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Size comes from the system display metrics, not from the GL surface.
        int w = Resources.getSystem().getDisplayMetrics().widthPixels;
        int h = Resources.getSystem().getDisplayMetrics().heightPixels;
        // Four bytes per pixel; a 1080×2340 screen needs 10,108,800 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4);
        gl10.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);

        // 上下翻转
        byte[] upRow = new byte[w * 4];
        byte[] downRow = new byte[w * 4];
        int halfHeight = h/2;
        // glReadPixels fills rows from the bottom up, so row i swaps with row h-1-i. With an odd
        // height the middle row stays put.
        for(int i = 0; i < halfHeight; i++){
            int upPosition = i*w*4;
            int downPosition = (h-1-i)*w*4;

            ((Buffer) buffer).position(upPosition);
            buffer.get(upRow, 0, upRow.length);
            ((Buffer) buffer).position(downPosition);
            buffer.get(downRow,0 ,downRow.length);

            ((Buffer) buffer).position(downPosition);
            buffer.put(upRow);
            ((Buffer) buffer).position(upPosition);
            buffer.put(downRow);
        }
        ((Buffer) buffer).position(0);

        // ARGB_8888 stores each pixel as R, G, B, A bytes, matching the RGBA read, so no channel
        // swap is needed.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buffer);

        if (callback != null) {
            callback.invoke(bmp);
        }

        System.gc();
    }
}
