/*
 * Drives the ad commands through AdSdkBridge.onScript on a fresh AppActivity and checks the
 * results: banner views attached under the content view, reward results evaluated as JS, toasts,
 * and the splash container's children. Each test clears the evaluated list first, so the JS checks
 * see only that test's calls. find searches a view tree depth-first for the first view of a given
 * type.
 */
package org.cocos2dx.javascript.jsb.commandin.adsdk;

import android.view.View;
import android.view.ViewGroup;

import com.windmill.sdk.banner.WMBannerView;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Script;
import org.cocos2dx.javascript.jsb.commandin.adsdk.core.AdSdkBridge;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * 广告：游戏页面建好 AdSdkBridge（Sigmob 组件），脚本经 AdSdkBridge.onScript 操作各广告。
 */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    /**
     * The exact JS evaluated when a reward video ends with a reward; replacing "true" with "false"
     * gives the not-ready result.
     */
    private static final String REWARD = "AndroidAdSdkComponent.onNative(\"onRewardAdCallback\", \"true\")";

    private AppActivity activity;

    @Before
    public void setUp() {
        Script.clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void bannerLoadsShowsAndCloses() {
        View content = activity.findViewById(android.R.id.content);
        // Loading alone does not attach a banner; it appears only after showBannerAd.
        AdSdkBridge.onScript("loadBannerAd", "b1");
        Script.idle(100);
        assertNull(find(content, WMBannerView.class));
        AdSdkBridge.onScript("showBannerAd", "b1");
        Script.idle(100);
        assertNotNull(find(content, WMBannerView.class));
        AdSdkBridge.onScript("closeBannerAd", "");
        // closeBannerAd removes the banner synchronously, with no idle needed before the check.
        assertNull(find(content, WMBannerView.class));
    }

    @Test
    public void rewardVideoSendsRewardToScriptAndLoadErrorToasts() {
        AdSdkBridge.onScript("loadRewardVideoAd", "r1");
        Script.idle(100);
        AdSdkBridge.onScript("showRewardVideoAd", "r1");
        Script.idle(300);
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains(REWARD));

        // 加载失败时提示错误信息
        AdSdkBridge.onScript("loadRewardVideoAd", "");
        Script.idle(100);
        // An empty slot id fails the load, and the failure text is shown as a toast.
        assertEquals("广告位 id 为空", ShadowToast.getTextOfLatestToast());
        AdSdkBridge.onScript("showToast", "奖励已发放");
        // showToast shows its argument as a toast right away.
        assertEquals("奖励已发放", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rewardVideoShownBeforeLoadPlaysOnceAndLaterLoadDoesNotReplayIt() {
        // 未加载就展示：先加载，加载成功后播放一次
        AdSdkBridge.onScript("showRewardVideoAd", "r1");
        Script.idle(300);
        // 之后单纯加载不再自动播放
        AdSdkBridge.onScript("loadRewardVideoAd", "r1");
        Script.idle(500);
        // Counted on a copy of the list: the reward is evaluated exactly once, so the later load
        // did not play the ad again.
        assertEquals(1, Collections.frequency(new ArrayList<>(Cocos2dxJavascriptJavaBridge.evaluated), REWARD));
    }

    @Test
    public void rewardVideoNotReadyWhenShownAnswersFalse() {
        // 已加载一条，又开始加载下一条时立即展示：广告未就绪，脚本收到 false，不再一直等待
        AdSdkBridge.onScript("loadRewardVideoAd", "r1");
        Script.idle(100);
        // The second load starts right before show, so the ad is not ready when shown.
        AdSdkBridge.onScript("loadRewardVideoAd", "r1");
        AdSdkBridge.onScript("showRewardVideoAd", "r1");
        Script.idle(300);
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains(REWARD.replace("true", "false")));
    }

    @Test
    public void splashShownInContainerThenEmptied() {
        AdSdkBridge.onScript("loadSplashAd", "s1");
        Script.idle(100);
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
        // The splash container is the last child of the root view, added after the activity's own
        // views.
        ViewGroup container = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        assertEquals(1, container.getChildCount());
        // idle(3000) runs 31 steps, 3.1 s of Looper time, after which the splash has removed its
        // view.
        Script.idle(3000);
        assertEquals(0, container.getChildCount());
    }
}
