/*
 * Switches PayTask's static status and memo between two fixed pairs, which stay until the other
 * method is called.
 */
package com.alipay.sdk.app;

/**
 * 测试专用：把支付宝替身的应答改成已支付（"9000"），用完还原成未支付（"6001"）。
 */
public final class PaidPayTask {

    private PaidPayTask() {
    }

    public static void paid() {
        PayTask.resultStatus = "9000";
        PayTask.memo = "处理成功";
    }

    public static void unpaid() {
        PayTask.resultStatus = "6001";
        PayTask.memo = "用户中途取消";
    }
}
