/*
 * Routes commands between the JavaScript game and native ad objects. The constructor stores the
 * activity and component in static fields and calls the component's init, so it must run once
 * before onScript or sendToScript is used. onScript switches on a method name on the UI thread. It
 * fetches the banner, reward video, interstitial or splash ad from the component and calls load,
 * show or close on it, skipping formats the component left null. Results go back through
 * sendToScript, which builds a call to AndroidAdSdkComponent.onNative and evaluates it on the GL
 * thread.
 */
package org.cocos2dx.javascript.jsb.commandin.adsdk.core;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AdSdkBridge {

  /**
   * Static and public so AdBase's constructor can read it, and overwritten by each constructor
   * call.
   */
  public static Activity activity;
  static AdSdkComponent adSdkComponent;

  public AdSdkBridge(Activity activity, AdSdkComponent sdkComponent) {
    super();
    this.activity = activity;
    this.adSdkComponent = sdkComponent;
    sdkComponent.init(activity);
  }

  /*
   * 在GL线程中调用js函数
   */
  public static void sendToScript(String method, String val) {
    // Both values land inside double quotes in the JS source; method "onRewardAdCallback" with val
    // "false" gives AndroidAdSdkComponent.onNative("onRewardAdCallback", "false").
    String format = "AndroidAdSdkComponent.onNative(\"%s\", \"%s\")";
    String jsStr = String.format(format, method, val);
    ((Cocos2dxActivity) activity).runOnGLThread(new Runnable() {
      @Override
      public void run() {
        Cocos2dxJavascriptJavaBridge.evalString(jsStr);
      }
    });
  }

  /*
   *传递广告是否回调
   */
  public static void onRewardAdCallback(boolean state) {
    // JS receives the flag as the string "true" or "false", not as a boolean.
    sendToScript("onRewardAdCallback", state ? "true" : "false");
  }

  public static void onScript(final String method, final String param) {
    Log.d("AdSdkBridge", "onScript: " + method + " , " + param);

    // Ad objects create and attach views, so each command runs on the UI thread whatever thread
    // the call came from.
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {

        switch (method) {
          case "loadBannerAd": {
            AdBase ad = adSdkComponent.getBannerAd();
            if (ad != null) {
              ad.loadAd(param);
            }
          }
          break;
          case "showBannerAd": {
            AdBase ad = adSdkComponent.getBannerAd();
            if (ad != null) {
              ad.showAd(param);
            }
          }
          break;
          case "closeBannerAd": {
            AdBase ad = adSdkComponent.getBannerAd();
            if (ad != null) {
              ad.closeAd();
            }
          }
          break;
          case "loadRewardVideoAd": {
            AdBase ad = adSdkComponent.getRewardVideoAd();
            if (ad != null) {
              ad.loadAd(param);
            }
          }
          break;
          case "showRewardVideoAd": {
            AdBase ad = adSdkComponent.getRewardVideoAd();
            Log.d("showRewardVideoAd", "onScript: " + param);
            if (ad != null) {
              ad.showAd(param);
            }
          }
          break;
          case "loadInterstitialAd": {
            AdBase ad = adSdkComponent.getInterstitialAd();
            if (ad != null) {
              ad.loadAd(param);
            }
          }
          break;
          case "showInterstitialAd": {
            AdBase ad = adSdkComponent.getInterstitialAd();
            if (ad != null) {
              ad.showAd(param);
            }
          }
          break;
          case "loadSplashAd": {
            AdBase ad = adSdkComponent.getSplashAd();
            if (ad != null) {
              ad.loadAd(param);
            }
          }
          break;
          case "showSplashAd": {
            AdBase ad = adSdkComponent.getSplashAd();
            if (ad != null) {
              ad.showAd(param);
            }
          }
          break;
          // Here param is the message text, not an ad id, and the ad objects also reuse this case
          // to report errors.
          case "showToast": {
            Toast.makeText(activity, param, Toast.LENGTH_SHORT).show();
          }
          break;
          // Unknown method names are ignored without any reply to JS.
          default:
            break;
        }
      }
    });
  }
}
