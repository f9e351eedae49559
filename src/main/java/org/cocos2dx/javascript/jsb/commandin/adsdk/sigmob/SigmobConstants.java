/*
 * Holds mutable static app id and log tag strings.
 */
package org.cocos2dx.javascript.jsb.commandin.adsdk.sigmob;

public class SigmobConstants {
  public static String APPID = "YOUR_SIGMOB_APP_ID";
  public static String TAG = "KSSdk";
}
