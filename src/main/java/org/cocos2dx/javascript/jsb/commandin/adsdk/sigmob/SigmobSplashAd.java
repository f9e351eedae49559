/*
 * Splash ad built on the WindMill SDK's WMSplashAd and shown in a FrameLayout added over the
 * activity's root view. loadAd sizes the request to the real screen width and to the real screen
 * height minus a 100-dip margin converted by Dips. It then disables the SDK's auto-hide and builds
 * the ad with its listener. Without waiting for any callback, it marks the ad loaded and calls
 * showAd, which asks the SDK to load and show into the container. The close callback empties the
 * container but leaves it attached.
 */
package org.cocos2dx.javascript.jsb.commandin.adsdk.sigmob;

import android.util.Log;
import android.widget.FrameLayout;

import com.czhj.sdk.common.utils.DeviceUtils;
import com.czhj.sdk.common.utils.Dips;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.splash.IWMSplashEyeAd;
import com.windmill.sdk.splash.WMSplashAd;
import com.windmill.sdk.splash.WMSplashAdListener;
import com.windmill.sdk.splash.WMSplashAdRequest;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.jsb.commandin.adsdk.core.AdBase;

public class SigmobSplashAd extends AdBase {

  WMSplashAd splashAd;
  FrameLayout mContainer;
  private FrameLayout mRootView;

  @Override
  public void loadAd(String adId) {
    mAdId = adId;
    Map<String, Object> hashMap = new HashMap<>();
    hashMap.put("ad_key_width", DeviceUtils.getRealMetrics(mActivity).widthPixels);
    hashMap.put("ad_key_height", DeviceUtils.getRealMetrics(mActivity).heightPixels - Dips.dipsToIntPixels(100, mActivity));

    WMSplashAdRequest wmSplashAdRequest = new WMSplashAdRequest(mAdId, "", hashMap);
    // With auto-hide disabled, the ad leaves the screen when onSplashClosed empties the container.
    wmSplashAdRequest.setDisableAutoHideAd(true);
    splashAd = new WMSplashAd(mActivity, wmSplashAdRequest, new WMSplashAdListener() {
      @Override
      public void onSplashAdSuccessPresent(AdInfo adInfo) {
        Log.d("adlog", "------onSplashAdSuccessPresent------" + adInfo.getPlacementId());
      }

      @Override
      public void onSplashAdSuccessLoad(String placementId) {
        Log.d("adlog", "------onSplashAdSuccessLoad------" + splashAd.isReady() + ":" + placementId);
      }

      @Override
      public void onSplashAdFailToLoad(WindMillError error, String placementId) {
        Log.d("adlog", "------onSplashAdFailToLoad------" + error.toString() + ":" + placementId);
      }

      @Override
      public void onSplashAdFailToPresent(WindMillError error, String placementId) {
        Log.d("adlog", "------onSplashAdFailToPresent------" + error.toString() + ":" + placementId);
      }

      @Override
      public void onSplashAdClicked(AdInfo adInfo) {
        Log.d("adlog", "------onSplashAdClicked------" + adInfo.getPlacementId());
      }

      @Override
      public void onSplashClosed(AdInfo adInfo, IWMSplashEyeAd splashEyeAd) {
        Log.d("adlog", "------onSplashClosed------" + adInfo.getPlacementId());
        if (mContainer != null) {
          mContainer.removeAllViews();
        }
      }
    });

    // mLoaded is set without any load callback, so showAd takes its show branch, and loadAdAndShow
    // there does the real loading.
    mLoaded = true;
    showAd(mAdId);
  }

  @Override
  protected void showAd(String adId) {
    Log.d("showAd", "showAd: .");
    if (!mLoaded) {
      // loadAndShowAd calls loadAd, which ends by calling showAd again with mLoaded true.
      loadAndShowAd(adId);
    } else {
      mLoaded = false;
      // mRootView serves as a created-once flag: the container is built and attached on the first
      // show and reused after that.
      if (mRootView == null) {
        mContainer = new FrameLayout(mActivity);
        mRootView = (FrameLayout) mActivity.findViewById(android.R.id.content).getRootView();
        mRootView.addView(mContainer);
      }

      splashAd.loadAdAndShow(mContainer);

    }
  }

}
