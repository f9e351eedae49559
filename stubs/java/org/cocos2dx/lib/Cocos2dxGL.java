// 替身（stand-in）：引擎帧里交给渲染回调的 GL10，供本工程在 JVM/Robolectric 下运行。
// 只有 glReadPixels 做事：把窗口（decor view）画进位图，按 GL 的约定输出每像素 4 字节（RGBA），行自下而上；
// 其余 GL 调用都不做任何事。
package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxGL implements InvocationHandler {

    private static final String TAG = "Cocos2dxGL";

    /**
     * 等主线程画出窗口的最长真实时间
     */
    private static final long CAPTURE_TIMEOUT_SECONDS = 10;

    private final Activity activity;

    private Cocos2dxGL(Activity activity) {
        this.activity = activity;
    }

    public static GL10 create(Activity activity) {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[]{GL10.class}, new Cocos2dxGL(activity));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if ("glReadPixels".equals(name)) {
            // The format and type arguments (args[4], args[5]) are ignored, so the output is
            // always 4-byte RGBA, whereas real glReadPixels converts to the requested format; only
            // a ByteBuffer is accepted, not any Buffer.
            readPixels((Integer) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3],
                    (ByteBuffer) args[6]);
            return null;
        }
        if ("equals".equals(name)) {
            return proxy == args[0];
        }
        if ("hashCode".equals(name)) {
            return System.identityHashCode(proxy);
        }
        if ("toString".equals(name)) {
            return "Cocos2dxGL@" + Integer.toHexString(System.identityHashCode(proxy));
        }
        // Because every other call falls through to these defaults, glGetError always reports
        // GL_NO_ERROR (0) and glIsEnabled always gives false, unlike a real context that keeps
        // state.
        Class<?> type = method.getReturnType();
        if (type == int.class) {
            return 0;
        }
        if (type == boolean.class) {
            return false;
        }
        return null;
    }

    /**
     * 读取窗口区域 (x, y, width, height)，y 从底边算起；每像素 4 字节 R,G,B,A，第一行是区域的最下一行
     */
    private void readPixels(int x, int y, int width, int height, ByteBuffer pixels) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final View decorView = activity.getWindow().getDecorView();
        Runnable draw = new Runnable() {
            @Override
            public void run() {
                Canvas canvas = new Canvas(bitmap);
                int top = decorView.getHeight() > 0 ? decorView.getHeight() - y - height : 0;
                canvas.translate(-x, -top);
                decorView.draw(canvas);
            }
        };
        // 视图只能在主线程绘制
        if (Looper.myLooper() == Looper.getMainLooper()) {
            draw.run();
        } else {
            final CountDownLatch latch = new CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        draw.run();
                    } finally {
                        latch.countDown();
                    }
                }
            });
            try {
                // On timeout the buffer still receives the untouched bitmap's zero bytes, where a
                // real read returns the framebuffer contents.
                if (!latch.await(CAPTURE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    Log.w(TAG, "主线程未及时绘制窗口，像素保持为空");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // 位图内存中的像素字节即 ARGB_8888 的存放顺序（Android 上为 R,G,B,A，与 GL 一致）
        ByteBuffer rgba = ByteBuffer.allocate(width * height * 4);
        bitmap.copyPixelsToBuffer(rgba);
        byte[] rowBytes = new byte[width * 4];
        int start = pixels.position();
        for (int row = 0; row < height; row++) {
            // GL 的第 row 行是位图自下而上的第 row 行
            rgba.position((height - 1 - row) * rowBytes.length);
            rgba.get(rowBytes);
            pixels.position(start + row * rowBytes.length);
            pixels.put(rowBytes);
        }
        pixels.position(start);
    }
}
