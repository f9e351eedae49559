/*
 * Handles the "pay" command: type 1 starts an Alipay order and type 2 a WeChat Pay order, each
 * first created on the server for goodsId. The Alipay path runs the SDK's payV2 inside the
 * request's map step and decides the result from its resultStatus. The WeChat path hands the
 * server's client parameters to WxSNS, which calls wxPaySuccess or wxPayFailure back on this
 * command. Server errors reach onFailure and end the command with the error message.
 */
package org.cocos2dx.javascript.jsb.commandin.pay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.talvavia.bombcat.R;
import com.talvavia.network.base.ApiHelper;
import com.talvavia.network.beans.BaseResponse;
import com.talvavia.network.errorhandler.ResponseThrowable;
import com.talvavia.network.observer.BaseObserver;
import com.talvavia.network.utils.LogUtil;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.Map;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.base.UserInfoProvider;
import org.cocos2dx.javascript.jsb.bean.AliPayOrder;
import org.cocos2dx.javascript.jsb.commandin.login.wx.WxSNS;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.network.BCNetWorkApi;
import org.cocos2dx.javascript.util.GsonUtil;
import org.cocos2dx.javascript.util.ResUtil;
import org.cocos2dx.javascript.util.StringUtil;
import org.cocos2dx.javascript.util.ToastUtil;

public class PayCommandIn extends BaseCommandIn {

    public long goodsId;
    public int type;


    @Override
    public String getCommandName() {
        return "pay";
    }

    @Override
    public void onCommand() {
        // Any type other than 1 or 2 starts neither flow, so the command never calls success or
        // fail.
        if (type == PayTypeEnum.AliPay.jsValue) {
            doAliPay();
        } else if (type == PayTypeEnum.WxPay.jsValue) {
            doWxPay();
        }
    }

    private void doWxPay() {

        // Concatenation turns the numeric uid into a string; for example, 42 becomes "42".
        String uid =  UserInfoProvider.getInst().getUid() + "";

        ApiHelper.request(BCNetWorkApi.getAccountService()
                .createWxAppPay(String.valueOf(goodsId), 1, uid, "5", null)
                .map(new Function<BaseResponse<WxOrderInfo>, WxOrderInfo>() {
                    @Override
                    public WxOrderInfo apply(BaseResponse<WxOrderInfo> response) throws Exception {
                        // Unwraps the response so the observer receives only the order data.
                        return response.data;
                    }
                }),
                new BaseObserver<WxOrderInfo>() {
                    @Override
                    public void onSuccess(WxOrderInfo wxOrderInfo) {
                        WxClientParam clientParams = wxOrderInfo.client_params;
                        // Passes this command so WxSNS can deliver the WeChat result to
                        // wxPaySuccess or wxPayFailure. If WeChat is missing, WxSNS only shows a
                        // toast.
                        WxSNS.getInstance().requestWXPay(PayCommandIn.this, clientParams);
                    }

                    @Override
                    public void onFailure(ResponseThrowable responseThrowable) {
                        clear();
                        fail(responseThrowable.message);
                    }
                });
    }

    private void doAliPay() {
        ApiHelper.request(BCNetWorkApi.getAccountService()
                .createAliAppPay(String.valueOf(goodsId), 1, 4)
                .map(new Function<BaseResponse<AliPayOrder>, Map<String, String>>() {
                    @Override
                    public Map<String, String> apply(BaseResponse<AliPayOrder> response) throws Exception {
                        // payV2 runs with the current foreground activity and returns the SDK's
                        // result map, which is logged and then handed to onSuccess.
                        String orderParam = response.data.param_str;
                        Activity activity = BombApplication.getCurrentActivity();
                        PayTask alipay = new PayTask(activity);
                        Map<String, String> result = alipay.payV2(orderParam, true);
                        LogUtil.e(GsonUtil.toJsonString(result));
                        return result;
                    }
                }),
                new BaseObserver<Map<String, String>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                    }

                    @Override
                    public void onSuccess(Map<String, String> stringStringMap) {
                        // "9000" counts as success and returns goodsId, "6001" counts as a user
                        // cancel, and any other status counts as an Alipay error; for example, a
                        // "4000" status ends in fail.
                        String status = stringStringMap.get("resultStatus");
                        if (StringUtil.equals(status, "9000")) {
                            ToastUtil.show(ResUtil.getString(R.string.pay_success));
                            clear();
                            addResult("goodsId", goodsId);
                            success();
                        } else if (StringUtil.equals(status, "6001")) {
                            // 支付取消
                            clear();
                            fail("用户取消支付");
                        } else {
                            fail("支付宝支付错误");
                        }
                    }

                    @Override
                    public void onFailure(ResponseThrowable responseThrowable) {
                        clear();
                        fail(responseThrowable.message);
                    }
                });
    }

    /**
     * Reached through WxSNS.wxPaySuccess, and returns both the prepay id and goodsId to the
     * caller.
     */
    public void wxPaySuccess(String prepareId) {
        ToastUtil.show(ResUtil.getString(R.string.pay_success));
        clear();
        addResult("prepareId", prepareId);
        addResult("goodsId", goodsId);
        success();
    }

    public void wxPayFailure(String msg) {
        clear();
        fail(msg);
    }

    /**
     * jsValue holds the number the type field is compared with: 1 for Alipay and 2 for WeChat Pay.
     */
    public enum PayTypeEnum {
        AliPay(1),
        WxPay(2),
        ;

        int jsValue;

        PayTypeEnum(int jsValue) {
            this.jsValue = jsValue;
        }
    }
}
