/*
 * Bridges game commands to the WeChat Open SDK through one eagerly built instance that owns the
 * IWXAPI handle and keeps one pending command per request kind: pay, login, share, invite and
 * mini-program launch. Each request method checks that WeChat is installed, stores its caller,
 * then sends an SDK request. The matching success or failure method forwards the outcome to the
 * stored command and nulls the slot, so each stored command hears back at most once. A second
 * request of the same kind overwrites the slot, leaving the first caller without a result.
 */
package org.cocos2dx.javascript.jsb.commandin.login.wx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.talvavia.bombcat.R;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.GlobalConfig;
import org.cocos2dx.javascript.jsb.commandin.invite.InviteWechatFriendCommandIn;
import org.cocos2dx.javascript.jsb.commandin.minigame.LaunchMiniGameCommandIn;
import org.cocos2dx.javascript.jsb.commandin.pay.PayCommandIn;
import org.cocos2dx.javascript.jsb.commandin.pay.WxClientParam;
import org.cocos2dx.javascript.jsb.commandin.share.ShareGameCommandIn;
import org.cocos2dx.javascript.util.BitmapUtil;
import org.cocos2dx.javascript.util.JsbLogUtil;
import org.cocos2dx.javascript.util.ResUtil;
import org.cocos2dx.javascript.util.ToastUtil;

public class WxSNS {

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * Built when the class loads, so BombApplication.app must already be set before getInstance is
     * first called, because the constructor registers with the SDK at that moment.
     */
    private static final WxSNS instance = new WxSNS();
    private IWXAPI api;
    /**
     * Pending callers, one slot per request kind. Each is set by its request method and set back
     * to null by the first result forwarded to it.
     */
    private PayCommandIn payCommand;
    private LoginWXCommand loginWXCommand;
    private ShareGameCommandIn shareGameCommandIn;
    private InviteWechatFriendCommandIn inviteWechatFriendCommandIn;
    private LaunchMiniGameCommandIn launchMiniGameCommandIn;

    public static WxSNS getInstance() {
        return instance;
    }

    public IWXAPI getApi() {
        return api;
    }

    private WxSNS() {

        // The final true asks the SDK to check the WeChat app's signature, and registerApp then
        // registers this app id with WeChat.
        api = WXAPIFactory.createWXAPI(BombApplication.app, WX_APP_ID, true);
        api.registerApp(WX_APP_ID);

        // Registers the app id again each time the refresh broadcast arrives, so the registration
        // stays current whenever WeChat asks for it.
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                api.registerApp(WX_APP_ID);
            }
        };

        IntentFilter filter = new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BombApplication.app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            BombApplication.app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }


    /**
     * Sends a payment request built from server-issued parameters, copied field by field. If
     * WeChat is missing, only a toast is shown and payCommand is not stored, so that command gets
     * no result from this class.
     */
    public void requestWXPay(PayCommandIn payCommand, WxClientParam wxClientParam) {

        if (!api.isWXAppInstalled()) {
            ToastUtil.show(ResUtil.getString(R.string.no_install_WX));
            return;
        }

        this.payCommand = payCommand;

        PayReq request = new PayReq();
        request.appId = wxClientParam.appid;
        request.partnerId = wxClientParam.partnerid;
        request.prepayId = wxClientParam.prepayid;
        request.packageValue = wxClientParam.packageX;
        request.nonceStr = wxClientParam.noncestr;
        request.timeStamp = wxClientParam.timestamp;
        request.sign = wxClientParam.sign;

        api.sendReq(request);
    }

    /**
     * Forwards to the pending pay command and clears it. With no pending command, as on a second
     * call, nothing happens.
     */
    public void wxPaySuccess(String prepareId) {
        if (payCommand != null) {
            payCommand.wxPaySuccess(prepareId);
            payCommand = null;
        }
    }

    public void wxPayFailure(String msg) {
        if (payCommand != null) {
            payCommand.wxPayFailure(msg);
            payCommand = null;
        }
    }

    /**
     * Asks for the snsapi_userinfo scope with a fixed state string, and the code WeChat returns
     * reaches the caller through wxLoginSuccess. The command is stored after sendReq, and not at
     * all when WeChat is missing.
     */
    public void requestWXLogin(LoginWXCommand loginWXCommand) {

        if (!api.isWXAppInstalled()) {
            ToastUtil.show(ResUtil.getString(R.string.no_install_WX));
            return;
        }

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        api.sendReq(req);
        this.loginWXCommand = loginWXCommand;
    }

    public void wxLoginSuccess(String code) {
        if (loginWXCommand != null) {
            loginWXCommand.wxLoginSuccess(code);
            loginWXCommand = null;
        }
    }

    /**
     * Share is checked before invite, so when both are pending, one call resolves only the share
     * command and a second call resolves the invite.
     */
    public void wxShareSuccess() {
        if (shareGameCommandIn != null) {
            shareGameCommandIn.success();
            shareGameCommandIn = null;
        }else if(inviteWechatFriendCommandIn != null){
            inviteWechatFriendCommandIn.success();
            inviteWechatFriendCommandIn = null;
        }
    }

    /**
     * Sends the bitmap as an image to a WeChat chat, using an 80 by 80 scaled copy as the
     * thumbnail.
     */
    public void shareWxFriend(ShareGameCommandIn shareGameCommandIn, Bitmap bitmap) {

        if (!api.isWXAppInstalled()) {
            ToastUtil.show(ResUtil.getString(R.string.no_install_WX));
            return;
        }

        this.shareGameCommandIn = shareGameCommandIn;

        WXImageObject imageObject = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;


        Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, true);
        // The caller's bitmap is recycled here, after the image object and thumbnail have been
        // built from it, so it must not be drawn or reused after this call.
        bitmap.recycle();
        msg.thumbData = BitmapUtil.bitmap2Bytes(thumbBitmap);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * Sends a mini-program card to a WeChat chat. thumbData is passed through unchanged, and the
     * invite slot is resolved through wxShareSuccess.
     */
    public void inviteWxFriend(InviteWechatFriendCommandIn inviteWechatFriendCommandIn, String webpageUrl, String userName, String path, String title, String desc,  byte[] thumbData) {
        if (!api.isWXAppInstalled()) {
            ToastUtil.show(ResUtil.getString(R.string.no_install_WX));
            return;
        }
        this.inviteWechatFriendCommandIn = inviteWechatFriendCommandIn;

        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = webpageUrl;
        miniProgramObj.miniprogramType = GlobalConfig.miniprogramType;// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = userName;
        miniProgramObj.path = path;
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;
        msg.description = desc;
        msg.thumbData = thumbData;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the request as the type plus the current time in milliseconds; for example,
        // "webpage" at 1234 ms gives "webpage1234".
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * A null type yields the bare millisecond count.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Unlike the other requests, a missing WeChat app is reported to the command at once through
     * launchFailure. envVersion must not be null, since a switch on a null String throws
     * NullPointerException.
     */
    public void launchMiniGame(LaunchMiniGameCommandIn launchMiniGameCommandIn,String appId,String path,String envVersion){
        if (!api.isWXAppInstalled()) {
            ToastUtil.show(ResUtil.getString(R.string.no_install_WX));
            launchMiniGameCommandIn.launchFailure("未安装微信");
            return;
        }

        this.launchMiniGameCommandIn = launchMiniGameCommandIn;

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = appId; // 填小程序原始id
        req.path = path;
        // "develop" maps to the test type and "trial" to the preview type. Any other value falls
        // from default into the release case, so "beta" opens the release build.
        switch (envVersion){
            case "develop":
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST; // 可选打开 开发版，体验版和正式版
                break;
            case "trial":
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW; // 可选打开 开发版，体验版和正式版
                break;
            default:
            case "release":
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // 可选打开 开发版，体验版和正式版
                break;
        }
        JsbLogUtil.d("launchMiniGame","launchMiniGame: "+req.userName);
        JsbLogUtil.d("launchMiniGame","launchMiniGame: "+req.path);
        JsbLogUtil.d("launchMiniGame","launchMiniGame: "+req.miniprogramType);
        api.sendReq(req);

    }
    /**
     * Forwards once to the pending launch command, and launchMiniGameFailure does the same for
     * failures.
     */
    public void launchMiniGameSuccess() {
        if (launchMiniGameCommandIn != null) {
            launchMiniGameCommandIn.launchSuccess();
            launchMiniGameCommandIn = null;
        }
    }

    public void launchMiniGameFailure(String s) {
        if (launchMiniGameCommandIn != null) {
            launchMiniGameCommandIn.launchFailure(s);
            launchMiniGameCommandIn = null;
        }
    }

    /**
     * Same as shareWxFriend but posts to the timeline scene. Both use the shareGameCommandIn slot,
     * so one overwrites the other's pending caller.
     */
    public void share2Moment(ShareGameCommandIn shareGameCommandIn, Bitmap bitmap) {

        if (!api.isWXAppInstalled()) {
            ToastUtil.show(ResUtil.getString(R.string.no_install_WX));
            return;
        }

        this.shareGameCommandIn = shareGameCommandIn;
        WXImageObject imageObject = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;


        Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, true);
        bitmap.recycle();
        msg.thumbData = BitmapUtil.bitmap2Bytes(thumbBitmap);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

}
