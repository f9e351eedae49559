/*
 * Interstitial ad built on the WindMill SDK's WMInterstitialAd. Each loadAd creates a new ad
 * object with an empty options map and a listener, then requests it; the success callback sets
 * mLoaded and calls showAd when a show is pending. When nothing is loaded, showAd goes through
 * loadAndShowAd, which sets mShow so the load ends in a show. When an ad is loaded, showAd clears
 * both flags and shows it, so each loaded ad is shown once.
 */
package org.cocos2dx.javascript.jsb.commandin.adsdk.sigmob;

import android.util.Log;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.interstitial.WMInterstitialAd;
import com.windmill.sdk.interstitial.WMInterstitialAdListener;
import com.windmill.sdk.interstitial.WMInterstitialAdRequest;
import com.windmill.sdk.models.AdInfo;

import java.util.HashMap;

import org.cocos2dx.javascript.jsb.commandin.adsdk.core.AdBase;

public class SigmobInterstitialAd extends AdBase {
  /**
   * Replaced on every loadAd call; showAd only uses it once a successful load has set mLoaded.
   */
  private WMInterstitialAd windInterstitialAd;

  @Override
  public void loadAd(String adId) {
    mAdId = adId;
    HashMap<String, Object> options = new HashMap<>();
    windInterstitialAd = new WMInterstitialAd(mActivity, new WMInterstitialAdRequest(mAdId, "", options));
    windInterstitialAd.setInterstitialAdListener(new WMInterstitialAdListener() {

      @Override
      public void onInterstitialAdLoadSuccess(String placementId) {
        mLoaded = true;
        // Auto-show only when a show was requested; showAd clears mShow once it shows.
        if (mShow) {
          showAd(mAdId);
        }
      }

      @Override
      public void onInterstitialAdPlayStart(AdInfo adInfo) {

      }

      @Override
      public void onInterstitialAdPlayEnd(AdInfo adInfo) {

      }

      @Override
      public void onInterstitialAdClicked(AdInfo adInfo) {

      }

      @Override
      public void onInterstitialAdClosed(AdInfo adInfo) {

      }

      @Override
      public void onInterstitialAdLoadError(WindMillError error, String placementId) {
        Log.e("adlog", "------onInterstitialAdLoadError------" + error.toString() + ":" + placementId);
      }

      @Override
      public void onInterstitialAdPlayError(WindMillError error, String placementId) {

      }
    });
    windInterstitialAd.loadAd();
  }

  @Override
  protected void showAd(String adId) {
    if (!mLoaded) {
      loadAndShowAd(adId);
    } else {
      // Both flags are cleared before showing, so a later showAd call starts a fresh load.
      mLoaded = false;
      mShow = false;
      windInterstitialAd.show(mActivity, new HashMap<String, String>());
    }
  }
}
