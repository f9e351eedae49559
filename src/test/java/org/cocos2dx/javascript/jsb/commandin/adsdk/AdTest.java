package org.cocos2dx.javascript.jsb.commandin.adsdk;

import android.view.View;
import android.view.ViewGroup;

import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.banner.WMBannerView;
import com.windmill.sdk.interstitial.WMInterstitialAd;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Script;
import org.cocos2dx.javascript.jsb.commandin.adsdk.core.AdSdkBridge;
import org.cocos2dx.javascript.jsb.commandin.adsdk.core.AdSdkComponent;
import org.cocos2dx.javascript.jsb.commandin.adsdk.sigmob.SigmobAdSdkComponent;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * 广告：游戏页面建好 AdSdkBridge（Sigmob 组件），脚本经 AdSdkBridge.onScript 操作各广告。
 */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    private AppActivity activity;
    private AdSdkComponent component;

    @Before
    public void setUp() throws Exception {
        Script.clear();
        // 广告 SDK 的启动状态跨测试保留，先清掉，由游戏页面重新启动
        Field appId = WindMillAd.class.getDeclaredField("appId");
        appId.setAccessible(true);
        appId.set(WindMillAd.sharedAds(), null);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Field field = AdSdkBridge.class.getDeclaredField("adSdkComponent");
        field.setAccessible(true);
        component = (AdSdkComponent) field.get(null);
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
    public void gameScreenStartsSigmobAds() {
        assertSame(activity, AdSdkBridge.activity);
        assertTrue(component instanceof SigmobAdSdkComponent);
        assertTrue(WindMillAd.sharedAds().isInit());
    }

    @Test
    public void bannerLoadsShowsAndCloses() {
        View content = activity.findViewById(android.R.id.content);
        AdSdkBridge.onScript("loadBannerAd", "b1");
        Script.idle(100);
        assertNull(find(content, WMBannerView.class));
        AdSdkBridge.onScript("showBannerAd", "b1");
        Script.idle(100);
        assertTrue(find(content, WMBannerView.class).isReady());
        AdSdkBridge.onScript("closeBannerAd", "");
        assertNull(find(content, WMBannerView.class));
    }

    @Test
    public void rewardVideoSendsRewardToScriptAndLoadErrorToasts() {
        AdSdkBridge.onScript("loadRewardVideoAd", "r1");
        Script.idle(100);
        AdSdkBridge.onScript("showRewardVideoAd", "r1");
        Script.idle(300);
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains(
                "AndroidAdSdkComponent.onNative(\"onRewardAdCallback\", \"true\")"));

        // 加载失败时提示错误信息
        AdSdkBridge.onScript("loadRewardVideoAd", "");
        Script.idle(100);
        assertEquals("广告位 id 为空", ShadowToast.getTextOfLatestToast());
        AdSdkBridge.onScript("showToast", "奖励已发放");
        assertEquals("奖励已发放", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interstitialLoadedThenShown() throws Exception {
        AdSdkBridge.onScript("loadInterstitialAd", "i1");
        Script.idle(100);
        Field field = component.interstitialAd.getClass().getDeclaredField("windInterstitialAd");
        field.setAccessible(true);
        WMInterstitialAd ad = (WMInterstitialAd) field.get(component.interstitialAd);
        assertTrue(ad.isReady());
        // 展示用掉这次加载
        AdSdkBridge.onScript("showInterstitialAd", "i1");
        assertFalse(ad.isReady());
    }

    @Test
    public void splashShownInContainerThenEmptied() {
        AdSdkBridge.onScript("loadSplashAd", "s1");
        Script.idle(100);
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
        ViewGroup container = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        assertEquals(1, container.getChildCount());
        Script.idle(3000);
        assertEquals(0, container.getChildCount());
    }
}
