// 替身（stand-in）：Cocos2d-x 引擎的 Cocos2dxActivity 最小实现，供本工程在 JVM/Robolectric 下运行。
// 游戏画面是一个普通的 FrameLayout；GL 线程是一个 HandlerThread，不停地出帧，
// 每帧执行 Cocos2dxRendererOneShotCallbackInst.onDrawFrame，runOnGLThread 投递的任务在帧之间执行。
package org.cocos2dx.lib;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import javax.microedition.khronos.opengles.GL10;

/**
 * Concrete and based on AppCompatActivity; the engine's Cocos2dxActivity is an abstract Activity.
 */
public class Cocos2dxActivity extends AppCompatActivity {

    /**
     * 帧间隔（真实时间，毫秒），不依赖 Robolectric 的模拟时钟
     */
    private static final long FRAME_INTERVAL_MS = 16;

    /**
     * 游戏画面
     */
    protected FrameLayout mFrameLayout;

    private HandlerThread glThread;
    private Handler glHandler;
    private GL10 gl;
    private volatile boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            Cocos2dxRendererOneShotCallbackInst.getInst().onDrawFrame(gl);
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            // 用 post 而非 postDelayed：帧节奏由上面的真实时间等待决定
            glHandler.post(this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No Cocos2dxGLSurfaceView is added, so this layout stays empty and black; the engine
        // places its GL view here.
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setBackgroundColor(Color.BLACK);
        setContentView(mFrameLayout);

        gl = Cocos2dxGL.create(this);
        glThread = new HandlerThread("GLThread");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        running = true;
        glHandler.post(frame);
    }

    @Override
    protected void onDestroy() {
        running = false;
        glThread.quitSafely();
        super.onDestroy();
    }

    /**
     * 在 GL 线程执行（排在下一帧之前）
     */
    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }
}
