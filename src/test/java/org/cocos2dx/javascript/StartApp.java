package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动：在 Robolectric 中运行应用（mvn -Pstart test，见 README）。
 * 参数（系统属性）：start.screen（AppActivity 或 TestActivity）、start.button（按下 TestActivity 上该文字的按钮）、
 * start.request（交给 JavascriptMessageHandler.onRequest 的一条请求 JSON）、
 * start.call 与 start.args（像脚本的 callStaticMethod 那样，在游戏界面的 GL 线程调用一个静态方法，参数以逗号分隔）、
 * start.cacheFile（先复制进应用缓存目录的本地文件）、start.port（服务器替身的端口）。
 * 像设备一样创建应用启动的界面，打印到达脚本的内容，并把各窗口（含对话框、弹窗）画面的每次变化写成 target/start/*.png。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** 每个窗口上次画出的样子 */
    private static final Map<View, Bitmap> drawn = new HashMap<>();
    /**
     * Numbers every PNG, so the file names sort in the order the images were written.
     */
    private static int shots;
    /** 创建过的界面，用来给窗口取名 */
    private static final List<Activity> screens = new ArrayList<>();

    @Test
    public void start() throws Exception {
        GameServer server = GameServer.start(Integer.getInteger("start.port", 8090));
        System.out.println("服务器替身: " + server.url(""));
        File dir = new File("target/start");
        // listFiles returns null when the directory does not exist yet, so the loop runs only when
        // there is output left from an earlier run.
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        dir.mkdirs();
        // 设备能播放媒体文件：每个音视频都当作 2 秒长
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        String screen = System.getProperty("start.screen", "AppActivity");
        // Any value other than "TestActivity" selects AppActivity.
        Class<? extends Activity> cls = "TestActivity".equals(screen) ? TestActivity.class : AppActivity.class;
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        // Recorded so that drawWindows can name this screen's window after its class.
        screens.add(activity);
        String cacheFile = System.getProperty("start.cacheFile", "");
        if (!cacheFile.isEmpty()) {
            File from = new File(cacheFile);
            // The copy is made after setup but before the first idle(), so it is in place before
            // queued main-thread work runs.
            Files.copy(from.toPath(), new File(activity.getCacheDir(), from.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        idle();
        String button = System.getProperty("start.button", "");
        if (!button.isEmpty()) {
            // Searches only this first screen's view tree; the first TextView whose text matches
            // exactly is clicked.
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
        String call = System.getProperty("start.call", "");
        if (!call.isEmpty()) {
            callStatic(call, System.getProperty("start.args", ""));
            idle();
        }
        System.out.println("== 到达脚本的内容 ==");
        // Printed after all stages, so it lists everything evaluated since startup, including
        // traffic from the button, the request and the call.
        for (String js : Cocos2dxJavascriptJavaBridge.evaluated) {
            System.out.println(js);
        }
        System.out.println("== 应用缓存目录中的文件 ==");
        File cache = activity.getCacheDir();
        // try-with-resources closes the Files.walk stream; each regular file is printed relative
        // to the cache root, with its length in bytes.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(cache.toPath())) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println(cache.toPath().relativize(f) + " (" + f.toFile().length() + " 字节)"));
        }
        List<View> roots = windows();
        for (int i = 0; i < roots.size(); i++) {
            ScrollView scroll = findScroll(roots.get(i));
            // Only the first ScrollView of each window is used. The height check matters because
            // Bitmap.createBitmap rejects a zero size.
            if (scroll != null && scroll.getChildCount() > 0 && scroll.getChildAt(0).getHeight() > 0) {
                // 滚动列表整页画出，看得到每一项
                View content = scroll.getChildAt(0);
                Bitmap whole = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
                // Filled with white first so that transparent areas of the content come out white
                // in the PNG.
                whole.eraseColor(Color.WHITE);
                content.draw(new Canvas(whole));
                System.out.println("窗口的整页: " + write(whole, "scroll"));
            }
        }
    }

    /**
     * 画出每个窗口，与上次画的不同时写成 PNG（对话框、开屏广告、礼物动画等只出现一段时间的画面也留下来）。
     */
    private static void drawWindows() throws Exception {
        for (View root : windows()) {
            // Skips windows that are not laid out yet, because a zero-sized bitmap cannot be
            // created.
            if (root.getWidth() <= 0 || root.getHeight() <= 0) {
                continue;
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // put returns the bitmap from the previous round for this root, so a window's first
            // frame is always written and later frames only when a pixel differs.
            Bitmap last = drawn.put(root, bitmap);
            if (last == null || !last.sameAs(bitmap)) {
                // A DecorView that belongs to no recorded activity, such as a dialog's window, is
                // named "Dialog"; the loop below replaces the name with the activity class when
                // the root is that activity's decor view.
                String name = root.getClass().getSimpleName().equals("DecorView") ? "Dialog" : root.getClass().getSimpleName();
                for (Activity screen : screens) {
                    if (screen.getWindow().peekDecorView() == root) {
                        name = screen.getClass().getSimpleName();
                    }
                }
                System.out.println("窗口 " + name + ": " + write(bitmap, name));
            }
        }
    }

    private static String write(Bitmap bitmap, String name) throws Exception {
        // The counter is post-incremented, so the third image written for AppActivity might be
        // "2-AppActivity.png"; the absolute path is returned for printing.
        File png = new File("target/start", (shots++) + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png.getAbsolutePath();
    }

    /**
     * Depth-first search in child order; the first ScrollView found wins.
     */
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
     * 像脚本的 callStaticMethod 那样，在游戏界面的 GL 线程按类名、方法名与字符串参数调用静态方法。
     */
    private static void callStatic(String call, String args) throws Exception {
        // Splits at the last dot: "a.B.m" gives class "a.B" and method "m". A call without a dot
        // makes substring throw.
        int dot = call.lastIndexOf('.');
        // A limit of -1 keeps trailing empty values, so "x," gives ["x", ""]. Empty args means a
        // method with no parameters.
        String[] values = args.isEmpty() ? new String[0] : args.split(",", -1);
        Class<?>[] types = new Class<?>[values.length];
        Arrays.fill(types, String.class);
        // getMethod finds only public methods, and every parameter is looked up as String,
        // matching the string values passed in.
        Method method = Class.forName(call.substring(0, dot)).getMethod(call.substring(dot + 1), types);
        AppActivity game = BombApplication.getGameActivity();
        if (game == null) {
            throw new IllegalStateException("没有游戏界面，不能调用 " + call);
        }
        System.out.println("调用: " + call + Arrays.toString(values));
        CountDownLatch done = new CountDownLatch(1);
        Exception[] error = new Exception[1];
        // The latch makes the test thread wait until the GL thread has run the call. The
        // one-element array carries the exception out of the lambda. A method that throws arrives
        // wrapped in InvocationTargetException and is rethrown after the wait.
        game.runOnGLThread(() -> {
            try {
                method.invoke(null, (Object[]) values);
            } catch (Exception e) {
                error[0] = e;
            }
            done.countDown();
        });
        done.await();
        if (error[0] != null) {
            throw error[0];
        }
    }

    /**
     * 推进主线程 Looper，并留时间给 IO 线程；每一步之后像设备一样创建被启动的界面。
     */
    private static void idle() throws Exception {
        // 30 rounds of 200 ms give 6 s of Looper time plus about 1.5 s of real sleep. Drawing
        // after every round keeps frames of windows that appear only briefly.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            openStartedScreens();
            drawWindows();
            Thread.sleep(50);
        }
    }

    /**
     * 创建本应用被启动的界面（带着启动它的 Intent），其他应用的界面只打印出来。
     */
    private static void openStartedScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // getNextStartedActivity removes each intent from the queue, so every started activity is
        // handled once, including ones started while an earlier one was set up.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // resolveActivity returns null when nothing in the package manager matches, and that
            // intent is only printed.
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                System.out.println("启动了其他应用的界面: " + intent);
                continue;
            }
            System.out.println("打开界面: " + info.activityInfo.name);
            screens.add(Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get());
            // Runs the new screen's posted main-thread work before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View findByText(View view, String text) {
        // Exact text match; the first hit in depth-first order is returned.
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
        // mViews is a hidden field that lists the root view of each window currently added. It is
        // copied so that windows added or removed later do not change the list being iterated.
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
    }
}
