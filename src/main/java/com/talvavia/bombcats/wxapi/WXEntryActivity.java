/*
 * Receives WeChat SDK callbacks for login, share or invite, mini program launch and payment,
 * reports each result to WxSNS and then closes itself. onCreate and onNewIntent hand the incoming
 * Intent to the SDK API held by WxSNS, which calls back onReq or onResp on this Activity. Any
 * intent the API does not handle closes the screen at once. Every path ends in finish(), so the
 * Activity stays open only while one callback is processed.
 */
package com.talvavia.bombcats.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.cocos2dx.javascript.jsb.commandin.login.wx.WxSNS;
import org.cocos2dx.javascript.util.JsbLogUtil;

/**
 * 微信回调页：登录、分享/邀请、拉起小程序、支付的结果经这里交给 WxSNS，然后关闭。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";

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
        // Stored so getIntent() returns the latest callback Intent rather than the one the
        // Activity was first started with.
        setIntent(intent);
        if (!WxSNS.getInstance().getApi().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests coming from WeChat are not handled; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        JsbLogUtil.i(TAG, "onResp type=" + resp.getType() + ", errCode=" + resp.errCode + ", errStr=" + resp.errStr);
        // Branches by response type. A failed login or share is only logged here, while mini
        // program and payment failures are passed to WxSNS with a message.
        if (resp instanceof SendAuth.Resp) {
            // 微信登录：成功时把授权 code 交给 WxSNS，失败/取消只记日志
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                WxSNS.getInstance().wxLoginSuccess(((SendAuth.Resp) resp).code);
            }
        } else if (resp instanceof SendMessageToWX.Resp) {
            // 分享、邀请：只有成功回传
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                WxSNS.getInstance().wxShareSuccess();
            }
        } else if (resp instanceof WXLaunchMiniProgram.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                WxSNS.getInstance().launchMiniGameSuccess();
            } else {
                WxSNS.getInstance().launchMiniGameFailure("拉起小程序失败：" + resp.errCode);
            }
        } else if (resp instanceof PayResp) {
            // 微信支付：0 成功，-2 用户取消，其余为支付错误
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                WxSNS.getInstance().wxPaySuccess(((PayResp) resp).prepayId);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                WxSNS.getInstance().wxPayFailure("用户取消支付");
            } else {
                WxSNS.getInstance().wxPayFailure("微信支付错误");
            }
        }
        // Runs for every response, including types that match no branch.
        finish();
    }
}
