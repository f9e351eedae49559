/*
 * Base for one ad format, where loadAndShowAd sets mShow before loading so the subclass can show
 * once loaded.
 */
package org.cocos2dx.javascript.jsb.commandin.adsdk.core;

import android.app.Activity;

public abstract class AdBase {
  protected Activity mActivity;
  protected boolean mLoaded;
  protected boolean mShow;
  protected String mAdId;

  public AdBase() {
    // Reads the bridge's static activity, so an AdSdkBridge must be constructed before any ad
    // object.
    mActivity = AdSdkBridge.activity;
  }

  public abstract void loadAd(String adId);

  protected abstract void showAd(String adId);

  public void loadAndShowAd(String adId) {
    mShow = true;
    mAdId = adId;
    loadAd(adId);
  }

  protected void closeAd() {

  }
}
