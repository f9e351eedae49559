// 替身（stand-in）：QQ 互联 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ 登录与分享入口。替身不含任何 QQ 协议：
 * - 手机上没装 QQ（包名 com.tencent.mobileqq）时，login / shareToQQ / publishToQzone 回调 onError；
 * - 装了 QQ 时，用 REQUEST_QQ 请求码打开 QQ，结果由 Activity 的 onActivityResult 交回：
 *   onActivityResultData 在请求码为 REQUEST_QQ、结果为 RESULT_OK 时把返回 Intent 的 extras 转成 JSONObject
 *   交给 onComplete，结果为 RESULT_CANCELED 时回调 onCancel；handleResultData 同样转换 extras。
 */
public class Tencent {

    private static final String TAG = "Tencent";

    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    /**
     * 打开 QQ 时用的请求码
     */
    public static final int REQUEST_QQ = 10100;
    /**
     * 未安装 QQ
     */
    public static final int ERROR_QQ_NOT_INSTALLED = -1;
    /**
     * 打不开 QQ
     */
    public static final int ERROR_QQ_NOT_STARTED = -2;

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context.getApplicationContext());
    }

    public static boolean isSupportShareToQQ(Context context) {
        return isQQInstalled(context);
    }

    public boolean isSupportSSOLogin(Activity activity) {
        return isQQInstalled(activity);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        startQQ(activity, "login", listener);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        startQQ(activity, "shareToQQ", listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        startQQ(activity, "publishToQzone", listener);
    }

    /**
     * 替身不调用 QQ 接口，登录信息无处可用，不保存
     */
    public void setOpenId(String openId) {
    }

    public void setAccessToken(String accessToken, String expiresIn) {
    }

    /**
     * Only logs here. Results reach listeners only through onActivityResultData or
     * handleResultData.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    /**
     * Every action shares REQUEST_QQ here, while the SDK uses separate request codes for login and
     * for each kind of share. This method also returns nothing, where the SDK's version returns a
     * boolean.
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ || listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            handleResultData(data, listener);
        }
    }

    public static void handleResultData(Intent data, IUiListener listener) {
        if (data == null || listener == null) {
            return;
        }
        // Copies every extra of the returned intent as-is, rather than parsing the SDK's response
        // payload.
        JSONObject response = new JSONObject();
        Bundle extras = data.getExtras();
        if (extras != null) {
            try {
                for (String key : extras.keySet()) {
                    response.put(key, extras.get(key));
                }
            } catch (JSONException e) {
                listener.onError(new UiError(ERROR_QQ_NOT_STARTED, "结果解析失败", e.getMessage()));
                return;
            }
        }
        listener.onComplete(response);
    }

    private static boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void startQQ(Activity activity, String action, IUiListener listener) {
        // Without QQ installed, every action fails at once here. The SDK can fall back to a web
        // page for login.
        if (!isQQInstalled(activity)) {
            listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "未安装QQ", action));
            return;
        }
        // Opens QQ's launcher activity with only appid and action extras, so any result is
        // whatever QQ returns to that launch, not an SDK protocol reply.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(QQ_PACKAGE);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).setPackage(QQ_PACKAGE);
        }
        intent.putExtra("appid", appId);
        intent.putExtra("action", action);
        try {
            activity.startActivityForResult(intent, REQUEST_QQ);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(ERROR_QQ_NOT_STARTED, "无法打开QQ", action));
        }
    }
}
