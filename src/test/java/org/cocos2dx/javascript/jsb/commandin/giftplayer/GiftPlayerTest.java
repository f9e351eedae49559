/*
 * Checks that gift animations play on the game screen. A playAnimation request sent through the
 * script bridge names an SVGA or MP4 file and an audio file. Both are fetched from the in-process
 * GameServer into the cache, and an overlay is added to the activity's decor view at the requested
 * position and size. Before each play, the tests register fake durations with ShadowMediaPlayer
 * for the cached file paths. Advancing the clock with Script.idle then ends playback, after which
 * the overlay must be gone. A repeated play of the same URLs must not fetch either file again.
 */
package org.cocos2dx.javascript.jsb.commandin.giftplayer;

import android.view.View;
import android.view.ViewGroup;

import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGAImageView;
import com.talvavia.bombcat.R;
import com.talvavia.giftplayer.GiftVideoView;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Script;
import org.cocos2dx.javascript.jsb.JavascriptMessageHandler;
import org.cocos2dx.javascript.server.GameServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.*;

/**
 * 礼物动画：下载到缓存后在游戏页面上按位置、大小播放，播完移除浮层。
 */
@RunWith(RobolectricTestRunner.class)
public class GiftPlayerTest {

    /**
     * Local backend started fresh for each test; it serves the gift files and records every
     * request, which the download-count checks read.
     */
    private GameServer server;
    private ActivityController<AppActivity> game;
    private AppActivity activity;
    /**
     * Overlays are looked up here by their container id, so a null lookup means the overlay has
     * been removed from the window.
     */
    private ViewGroup decor;

    @Before
    public void setUp() {
        server = GameServer.start();
        // Clears what earlier tests sent to or received from the script, so the assertions below
        // see only this test's traffic.
        Script.clear();
        game = Robolectric.buildActivity(AppActivity.class).setup();
        activity = game.get();
        decor = (ViewGroup) activity.getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        // Finishes the activity lifecycle so the next test builds a fresh game screen.
        game.pause().stop().destroy();
    }

    @Test
    public void svgaPlaysInOverlayAndIsRemovedWhenFinished() throws Exception {
        server.putFile("gift-a.svga", new byte[]{1, 2, 3, 4});
        server.putFile("gift-a.mp3", new byte[]{5, 6});
        String url = server.fileUrl("gift-a.svga");
        String audioUrl = server.fileUrl("gift-a.mp3");
        // The shadow player matches media info by the exact data source the app opens, which is
        // the cached file path rather than the URL; the audio lasts 300 ms and has no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached(audioUrl).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(300, 0));
        View overlay = play(4, url, audioUrl);
        assertPlacement(overlay);
        SVGAImageView view = overlay.findViewById(R.id.svga_view);
        assertTrue(view.getDrawable() instanceof SVGADrawable);
        assertTrue(view.isAnimating());
        // Advancing by the SVGA view's full duration lets the animation finish, and the finished
        // animation must take its container with it.
        Script.idle(SVGAImageView.DURATION_MILLIS);
        assertNull(decor.findViewById(R.id.gift_svga_container));
    }

    @Test
    public void mp4PlaysInOverlayFetchedOnceAndIsRemovedWhenEnded() throws Exception {
        server.putFile("gift-b.mp4", new byte[]{7, 8, 9});
        server.putFile("gift-b.mp3", new byte[]{5, 6});
        String url = server.fileUrl("gift-b.mp4");
        String audioUrl = server.fileUrl("gift-b.mp3");
        // Video and audio are both given 3000 ms, so neither can end earlier than the other.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached(url).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached(audioUrl).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        View overlay = play(5, url, audioUrl);
        assertPlacement(overlay);
        assertTrue(overlay.findViewById(R.id.gift_video_view) instanceof GiftVideoView);
        Script.idle(2000);
        // At 2000 ms into the 3000 ms video the overlay must still be on screen.
        assertTrue(overlay.isAttachedToWindow());
        Script.idle(1500);
        // After 1500 ms more, 3500 ms in total, the video has ended and its container must be
        // detached.
        assertNull(decor.findViewById(R.id.gift_video_container));

        // 再播一次用缓存，不再下载
        assertNotNull(play(5, url, audioUrl));
        // Exactly one request per file across two plays shows the second play was served from the
        // cache.
        assertEquals(1, server.requests("/files/gift-b.mp4").size());
        assertEquals(1, server.requests("/files/gift-b.mp3").size());
    }

    /** 请求播放，等浮层出现（下载在 IO 线程上） */
    private View play(int type, String url, String audioUrl) {
        // The JSON is built by concatenation, so the URLs must not contain quotes; x 10, y 20 and
        // 300 by 200 are the values assertPlacement expects.
        JavascriptMessageHandler.onRequest("{\"methodName\":\"playAnimation\",\"callback\":\"cb\",\"params\":{\"type\":" + type
                + ",\"url\":\"" + url + "\",\"audioUrl\":\"" + audioUrl + "\",\"x\":10,\"y\":20,\"width\":300,\"height\":200}}");
        // Type 4 selects the SVGA container; any other type is looked up as the video container.
        int id = type == 4 ? R.id.gift_svga_container : R.id.gift_video_container;
        // The download finishes off the main thread, so the main looper is pumped with no clock
        // advance up to 100 times until the overlay appears; if it never appears, the method
        // returns null.
        for (int i = 0; i < 100 && decor.findViewById(id) == null; i++) {
            Script.idle(0);
        }
        return decor.findViewById(id);
    }

    /** 缓存位置：cache/1/md5(url) */
    private File cached(String url) {
        // This path must match the one the player writes to, because the media info registered
        // above is keyed by its absolute path.
        return new File(new File(activity.getCacheDir(), "1"), GameServer.md5(url));
    }

    /**
     * Position is compared exactly, and size comes from the layout params rather than the measured
     * view, since the test checks what was requested.
     */
    private static void assertPlacement(View overlay) {
        assertEquals(10f, overlay.getX(), 0f);
        assertEquals(20f, overlay.getY(), 0f);
        assertEquals(300, overlay.getLayoutParams().width);
        assertEquals(200, overlay.getLayoutParams().height);
    }
}
