/*
 * Rewarded video built on the WindMill SDK's WMRewardAd that reports to JavaScript whether the
 * viewer earned the reward. loadAd creates a new ad with its listener and requests it, and the
 * success callback marks it loaded and shows it when a show is pending. showAd resets
 * mIsRewardValid, the reward callback sets it, and the close callback sends its value through
 * AdSdkBridge.onRewardAdCallback. JS therefore receives true only when a reward arrived during
 * that showing. A load error becomes a toast through the bridge's showToast command.
 */
package org.cocos2dx.javascript.jsb.commandin.adsdk.sigmob;

import android.util.Log;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.reward.WMRewardAd;
import com.windmill.sdk.reward.WMRewardAdListener;
import com.windmill.sdk.reward.WMRewardAdRequest;
import com.windmill.sdk.reward.WMRewardInfo;

import java.util.HashMap;

import org.cocos2dx.javascript.jsb.commandin.adsdk.core.AdBase;
import org.cocos2dx.javascript.jsb.commandin.adsdk.core.AdSdkBridge;

public class SigmobRewardVideoAdv extends AdBase {
  WMRewardAd windRewardedVideoAd;
  /**
   * False until onVideoRewarded fires for the current showing, because showAd resets it before
   * each show.
   */
  public boolean mIsRewardValid;

  @Override
  public void loadAd(String adId) {
    mAdId = adId;
    HashMap<String, Object> options = new HashMap<>();
    windRewardedVideoAd = new WMRewardAd(mActivity, new WMRewardAdRequest(mAdId, "", options));
    windRewardedVideoAd.setRewardedAdListener(new WMRewardAdListener() {

      @Override
      public void onVideoAdLoadSuccess(String placementId) {
        Log.d("adlog", "------onVideoAdLoadSuccess------" + placementId);
        mLoaded = true;
        // Auto-show only when a show was requested; showAd clears mShow once it shows.
        if (mShow) {
          showAd(mAdId);
        }
      }

      @Override
      public void onVideoAdPlayStart(AdInfo adInfo) {
        Log.d("adlog", "------onVideoAdPlayStart------" + adInfo.getPlacementId());
      }

      @Override
      public void onVideoAdPlayEnd(AdInfo adInfo) {
        Log.d("adlog", "------onVideoAdPlayEnd------" + adInfo.getPlacementId());
      }

      @Override
      public void onVideoAdClicked(AdInfo adInfo) {
        Log.d("adlog", "------onVideoAdClicked------" + adInfo.getPlacementId());
      }

      @Override
      public void onVideoAdClosed(AdInfo adInfo) {
        Log.d("adlog", "------onVideoAdClosed------" + adInfo.getPlacementId());
        // 获取广告是否完整观看并回调
        AdSdkBridge.onRewardAdCallback(mIsRewardValid);

      }

      @Override
      public void onVideoRewarded(AdInfo adInfo, WMRewardInfo rewardInfo) {
        Log.d("adlog", "------onVideoRewarded------" + rewardInfo.toString() + ":" + adInfo.getPlacementId());
        mIsRewardValid = true;
      }

      @Override
      public void onVideoAdLoadError(WindMillError error, String placementId) {
        Log.e("adlog", "------onVideoAdLoadError------" + error.toString() + ":" + placementId);
        // Routes the SDK's error message through onScript's showToast case, which posts the toast
        // on the UI thread.
        AdSdkBridge.onScript("showToast", error.getMessage());
      }

      @Override
      public void onVideoAdPlayError(WindMillError error, String placementId) {
        Log.d("adlog", "------onVideoAdPlayError------" + error.toString() + ":" + placementId);
      }
    });
    windRewardedVideoAd.loadAd();
  }

  @Override
  protected void showAd(String adId) {
    // An unloaded ad is loaded with mShow set, so the success callback calls showAd again with
    // mLoaded true.
    if (!mLoaded) {
      loadAndShowAd(adId);
    } else {
      // The flags are cleared before showing, so the next showAd triggers a fresh load rather than
      // reusing this ad.
      mLoaded = false;
      mShow = false;
      mIsRewardValid = false;
      // If not ready, nothing is shown and JS gets onRewardAdCallback with false at once.
      if (windRewardedVideoAd != null && windRewardedVideoAd.isReady()) {
        HashMap<String, String> options = new HashMap<>();
        windRewardedVideoAd.show(mActivity, options);
      } else {
        Log.d("adlog", "------Ad is not Ready------");
        AdSdkBridge.onRewardAdCallback(false);
      }
    }
  }
}
