/*
 * Banner ad built on the WindMill SDK's WMBannerView and placed at the bottom center of the
 * activity's content FrameLayout. loadAd discards any existing view, creates a new one with a 350
 * by 100 size option and requests an ad. The load-success callback marks it loaded and calls
 * tryShowBanner, which attaches the view only when a show was requested and the SDK reports it
 * ready. showAd either starts such a load or attaches an already loaded view. closeAd and the
 * SDK's close callback both clear mShow and detach the view, destroying it.
 */
package org.cocos2dx.javascript.jsb.commandin.adsdk.sigmob;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.banner.WMBannerAdListener;
import com.windmill.sdk.banner.WMBannerAdRequest;
import com.windmill.sdk.banner.WMBannerView;
import com.windmill.sdk.models.AdInfo;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.jsb.commandin.adsdk.core.AdBase;

public class SigmobBannerAd extends AdBase {

  /**
   * Recreated on every load and nulled by detachBanner; null means no banner currently exists.
   */
  WMBannerView mBannerView;
  /**
   * Cached android.R.id.content view; it stays null when that view isn't a FrameLayout, and then
   * no banner is ever attached.
   */
  FrameLayout mContainer;

  @Override
  public void loadAd(String adId) {
    mAdId = adId;
    // Each load drops the previous view; detachBanner removes and destroys it and clears mLoaded.
    detachBanner();
    Map<String, Object> options = new HashMap<>();
    options.put("ad_key_width", 350);
    options.put("ad_key_height", 100);
    mBannerView = new WMBannerView(mActivity);
    mBannerView.setAdListener(new WMBannerAdListener() {
      @Override
      public void onAdLoadSuccess(String placementId) {
        Log.e("adlog", "------onAdLoadSuccess------" + placementId);
        mLoaded = true;
        tryShowBanner();
      }

      @Override
      public void onAdLoadError(WindMillError error, String placementId) {
        Log.e("adlog", "------onAdLoadError------" + error.toString() + ":" + placementId);
      }

      @Override
      public void onAdShown(AdInfo adInfo) {
        Log.e("adlog", "------onAdShown------" + adInfo.getPlacementId());
      }

      @Override
      public void onAdClicked(AdInfo adInfo) {
        Log.e("adlog", "------onAdClicked------" + adInfo.getPlacementId());
      }

      @Override
      public void onAdClosed(AdInfo adInfo) {
        Log.e("adlog", "------onAdClosed------" + adInfo.getPlacementId());
        mShow = false;
        detachBanner();
      }

      @Override
      public void onAdAutoRefreshed(AdInfo adInfo) {
        Log.e("adlog", "------onAdAutoRefreshed------" + adInfo.getPlacementId());
      }

      @Override
      public void onAdAutoRefreshFail(WindMillError error, String placementId) {
        Log.e("adlog", "------onAdAutoRefreshFail------" + error.toString() + ":" + placementId);
      }
    });
    mBannerView.setAutoAnimation(true);
    WMBannerAdRequest wmBannerAdRequest = new WMBannerAdRequest(mAdId, "", options);
    mBannerView.loadAd(wmBannerAdRequest);
  }

  @Override
  protected void showAd(String adId) {
    mAdId = adId;
    mShow = true;
    // Not loaded covers both never loaded and already attached, because attaching resets mLoaded;
    // in both cases a fresh banner is loaded.
    if (!mLoaded) {
      loadAndShowAd(adId);
    } else {
      tryShowBanner();
    }
  }

  @Override
  protected void closeAd() {
    super.closeAd();
    mShow = false;
    detachBanner();
  }

  private void tryShowBanner() {
    // When mShow is false the load was not for display, so a loaded banner waits here until showAd
    // is called.
    if (mShow && mBannerView != null) {
      boolean isReady = mBannerView.isReady();
      Log.d("adlog", "------Ad is Ready------" + isReady);
      if (!isReady) {
        return;
      }
      if (mContainer == null) {
        View content = mActivity.findViewById(android.R.id.content);
        if (content instanceof FrameLayout) {
          mContainer = (FrameLayout) content;
        }
      }
      if (mContainer == null) return;
      // The view is removed from any current FrameLayout parent first, because Android refuses to
      // add a view that still has a parent.
      ViewParent parent = mBannerView.getParent();
      if (parent instanceof FrameLayout) {
        ((FrameLayout) parent).removeView(mBannerView);
      }
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

      layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
      mBannerView.setLayoutParams(layoutParams);
      mContainer.addView(mBannerView);
      // Clearing mLoaded after attaching makes the next showAd reload a new banner instead of
      // re-adding this one.
      mLoaded = false;
    }
  }

  private void detachBanner() {
    if (mBannerView == null) {
      return;
    }
    ViewParent parent = mBannerView.getParent();
    if (parent instanceof ViewGroup) {
      ((ViewGroup) parent).removeView(mBannerView);
    }
    if (mContainer != null && parent != mContainer) {
      mContainer.removeView(mBannerView);
    }
    // 销毁旧视图，释放其监听与自动刷新
    mBannerView.destroy();
    // Nulling the field turns tryShowBanner and later detach calls into no-ops until loadAd
    // creates a new view.
    mBannerView = null;
    mLoaded = false;
  }
}
