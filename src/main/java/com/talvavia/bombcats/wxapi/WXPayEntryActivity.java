package com.talvavia.bombcats.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.cocos2dx.javascript.jsb.commandin.login.wx.WxSNS;
import org.cocos2dx.javascript.util.JsbLogUtil;

/**
 * 微信支付回调页：PayResp 经这里交给 WxSNS，然后关闭。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 不是微信的回调时 handleIntent 返回 false，不会再有 onResp，直接关闭
        if (!WxSNS.getInstance().getApi().handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!WxSNS.getInstance().getApi().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        JsbLogUtil.i(TAG, "onResp type=" + resp.getType() + ", errCode=" + resp.errCode + ", errStr=" + resp.errStr);
        if (resp instanceof PayResp) {
            // 0 成功，-2 用户取消，其余为支付错误
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                WxSNS.getInstance().wxPaySuccess(((PayResp) resp).prepayId);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                WxSNS.getInstance().wxPayFailure("用户取消支付");
            } else {
                WxSNS.getInstance().wxPayFailure("微信支付错误");
            }
        }
        finish();
    }
}
