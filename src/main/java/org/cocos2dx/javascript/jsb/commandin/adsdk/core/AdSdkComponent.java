/*
 * Holds one ad object per format (banner, reward video, interstitial and splash) for the bridge to
 * look up. Subclasses fill them in init, which the bridge constructor calls with the activity, and
 * a format left null makes the bridge skip that format's commands.
 */
package org.cocos2dx.javascript.jsb.commandin.adsdk.core;

import android.app.Activity;

public abstract class AdSdkComponent {
  public AdBase bannerAd;
  public AdBase rewardVideoAd;
  public AdBase interstitialAd;
  public AdBase splashAd;

  protected abstract void init(Activity activity);

  public AdBase getSplashAd() {
    return splashAd;
  }

  public void setSplashAd(AdBase splashAd) {
    this.splashAd = splashAd;
  }

  public AdBase getRewardVideoAd() {
    return rewardVideoAd;
  }

  public void setRewardVideoAd(AdBase rewardVideoAd) {
    this.rewardVideoAd = rewardVideoAd;
  }

  public AdBase getBannerAd() {
    return bannerAd;
  }

  public void setBannerAd(AdBase bannerAd) {
    this.bannerAd = bannerAd;
  }

  public AdBase getInterstitialAd() {
    return interstitialAd;
  }

  public void setInterstitialAd(AdBase interstitialAd) {
    this.interstitialAd = interstitialAd;
  }
}
