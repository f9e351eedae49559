// 替身（stand-in）：支付宝支付 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付任务。替身没有支付通道，任何订单都答"未支付"：resultStatus 为 "6001"（用户中途取消）。
 * 应答来自下面两个包内可见的静态字段，只有同包（com.alipay.sdk.app）的测试代码能改。
 */
public class PayTask {

    private static final String TAG = "PayTask";

    static String resultStatus = "6001";
    static String memo = "用户中途取消";

    public PayTask(Activity activity) {
    }

    /**
     * 发起支付并等待结果（调用方在子线程调用）
     */
    public synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Log.i(TAG, "payV2: " + orderInfo);
        // The map holds only resultStatus and memo, with no result entry, and showLoading is
        // ignored. The Alipay SDK's payV2 instead blocks while the Alipay payment runs and also
        // returns a result string.
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("memo", memo);
        return result;
    }
}
