package org.cocos2dx.javascript.jsb.commandin.adsdk.sigmob;

import android.app.Activity;
import android.util.Log;

import com.windmill.sdk.WindMillAd;

import org.cocos2dx.javascript.jsb.commandin.adsdk.core.AdSdkComponent;

/**
 * Sigmob（WindMill）广告组件：启动广告 SDK 并创建四种广告。
 */
public class SigmobAdSdkComponent extends AdSdkComponent {

  /**
   * Called from the AdSdkBridge constructor, after AdSdkBridge.activity is set, so each ad built
   * here copies that activity.
   */
  @Override
  protected void init(Activity activity) {
    // 启动广告 SDK
    boolean started = WindMillAd.sharedAds().startWithAppId(activity, SigmobConstants.APPID);
    Log.d(SigmobConstants.TAG, "WindMill start: " + started + ", appId: " + SigmobConstants.APPID);

    setBannerAd(new SigmobBannerAd());
    setRewardVideoAd(new SigmobRewardVideoAdv());
    setInterstitialAd(new SigmobInterstitialAd());
    setSplashAd(new SigmobSplashAd());
  }
}
