package org.cocos2dx.javascript;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ScrollView;
import android.widget.TextView;

import org.cocos2dx.javascript.jsb.JavascriptMessageHandler;
import org.cocos2dx.javascript.server.GameServer;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动：在 Robolectric 中运行应用（mvn -Pstart test，见 README）。
 * 参数（系统属性）：start.screen（AppActivity 或 TestActivity）、start.button（按下 TestActivity 上该文字的按钮）、
 * start.request（交给 JavascriptMessageHandler.onRequest 的一条请求 JSON）。
 * 打印到达脚本的内容，并把各窗口（含对话框、弹窗）写成 target/start/*.png。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        GameServer.start();
        String screen = System.getProperty("start.screen", "AppActivity");
        Class<? extends Activity> cls = "TestActivity".equals(screen) ? TestActivity.class : AppActivity.class;
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        idle();
        String button = System.getProperty("start.button", "");
        if (!button.isEmpty()) {
            View view = findByText(activity.getWindow().getDecorView(), button);
            if (view == null) {
                throw new IllegalArgumentException("没有这个按钮: " + button);
            }
            System.out.println("按下: " + button);
            view.performClick();
            idle();
        }
        String request = System.getProperty("start.request", "");
        if (!request.isEmpty()) {
            System.out.println("请求: " + request);
            JavascriptMessageHandler.onRequest(request);
            idle();
        }
        System.out.println("== 到达脚本的内容 ==");
        for (String js : Cocos2dxJavascriptJavaBridge.evaluated) {
            System.out.println(js);
        }
        File dir = new File("target/start");
        dir.mkdirs();
        List<View> roots = windows();
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            if (root.getWidth() <= 0 || root.getHeight() <= 0) {
                continue;
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, i + "-" + root.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("窗口 " + i + ": " + png.getAbsolutePath());
            ScrollView scroll = findScroll(root);
            if (scroll != null && scroll.getChildCount() > 0) {
                // 滚动列表整页画出，看得到每一项
                View content = scroll.getChildAt(0);
                Bitmap whole = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
                whole.eraseColor(Color.WHITE);
                content.draw(new Canvas(whole));
                File all = new File(dir, i + "-scroll.png");
                try (FileOutputStream out = new FileOutputStream(all)) {
                    whole.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("窗口 " + i + " 的整页: " + all.getAbsolutePath());
            }
        }
    }

    private static ScrollView findScroll(View view) {
        if (view instanceof ScrollView) {
            return (ScrollView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ScrollView found = findScroll(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 推进主线程 Looper，并留时间给 IO 线程。
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<View> windows() throws Exception {
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
    }
}
