// 替身（stand-in）：TalkingData 统计 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.tendcloud.tenddata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * 统计入口。替身不上报任何数据：只保存初始化参数和最近一次登录的账号，
 * 设备 id 首次取用时生成（随机 UUID）并保存在 SharedPreferences 里，之后一直不变。
 */
public class TalkingDataSDK {

    private static final String TAG = "TalkingDataSDK";
    private static final String PREFS = "talkingdata_stand_in";
    private static final String KEY_DEVICE_ID = "device_id";

    private static boolean verboseLogDisabled;
    private static int disabledConfigurations;
    private static String appId;
    private static String channelId;
    private static String custom;
    private static String loginAccountId;

    public static synchronized void setVerboseLogDisable() {
        verboseLogDisabled = true;
    }

    /**
     * 关闭某些采集项（位掩码，可多次调用累加）
     */
    public static synchronized void setConfigurationDisable(int configuration) {
        // In this stub the mask is only accumulated and nothing reads it, so no collection item is
        // actually switched off, unlike TalkingData, which stops collecting the disabled items.
        disabledConfigurations |= configuration;
    }

    public static synchronized void init(Context context, String appId, String channelId, String custom) {
        TalkingDataSDK.appId = appId;
        TalkingDataSDK.channelId = channelId;
        TalkingDataSDK.custom = custom;
        if (!verboseLogDisabled) {
            Log.d(TAG, "init appId=" + appId + ", channel=" + channelId);
        }
    }

    public static synchronized void onLogin(String accountId, Object account) {
        // The account object is ignored in this stub and only the id is kept for
        // getLoginAccountId, whereas TalkingData reports the login together with that account's
        // details.
        loginAccountId = accountId;
    }

    public static synchronized String getLoginAccountId() {
        return loginAccountId;
    }

    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }
}
