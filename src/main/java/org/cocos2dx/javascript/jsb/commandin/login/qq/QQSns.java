/*
 * Wraps one Tencent SDK client for QQ login and QQ sharing, created once by the eager singleton
 * from the app id and application context. requestQQLogin checks SSO support on the current
 * activity, remembers the LoginQQCommand and starts login with the shared QQUIListener. That
 * listener's onComplete reads openid, access_token and expires_in from the JSON result, stores
 * them on the client and calls qqLoginSuccess. doShareQQ and doShareQZone build a Bundle around a
 * local image file and call ShareGameCommandIn.success only when the SDK reports completion;
 * errors and cancels are ignored.
 */
package org.cocos2dx.javascript.jsb.commandin.login.qq;

import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.talvavia.bombcat.R;
import com.talvavia.network.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.commandin.share.ShareGameCommandIn;
import org.cocos2dx.javascript.util.ResUtil;
import org.cocos2dx.javascript.util.ToastUtil;
import org.json.JSONObject;

public class QQSns {
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    private static final QQSns instance = new QQSns();

    /**
     * Single client shared by login and both share methods; its openid and access token are set
     * after a login completes.
     */
    public Tencent tencent;

    /**
     * Target of the login callback; it is replaced on each requestQQLogin that passes the SSO
     * check and is not cleared afterwards.
     */
    private LoginQQCommand loginQQCommand;

    public static QQSns getInstance() {
        return instance;
    }

    private QQSns() {
        tencent = Tencent.createInstance(QQ_APP_ID, BombApplication.app);
    }

    public void requestQQLogin(LoginQQCommand loginQQCommand) {
        //判断是否支持qq授权登录
        boolean ssoLoginSupported = tencent.isSupportSSOLogin(BombApplication.getCurrentActivity());
        // Without SSO support a toast is shown and the command is not stored, so no callback
        // reaches it.
        if (!ssoLoginSupported) {
            ToastUtil.show(ResUtil.getString(R.string.no_install_QQ));
            return;
        }
        this.loginQQCommand = loginQQCommand;
        // The result arrives on QQUIListener; the current activity is used both for the support
        // check and to host the login screen.
        tencent.login(BombApplication.getCurrentActivity(), "", QQUIListener);
    }

    /**
     * One listener serves every login request. Cancel does nothing and errors are only logged, so
     * the command gets no reply in those cases.
     */
    public IUiListener QQUIListener = new IUiListener() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onComplete(Object o) {
            // Results that are not a JSONObject are ignored.
            if (o instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) o;
                try {
                    String openid = jsonObject.getString("openid");
                    String qqToken = jsonObject.getString("access_token");
                    long expires_in = jsonObject.getLong("expires_in");
                    tencent.setOpenId(openid);
                    // expires_in is read as a long and passed as a string, so 3600 becomes "3600".
                    tencent.setAccessToken(qqToken, "" + expires_in);

                    if (null != loginQQCommand) {
                        loginQQCommand.qqLoginSuccess(qqToken, openid);
                    }

                } catch (Exception e) {
                    // A missing key makes getString or getLong throw JSONException, which is
                    // logged here, and qqLoginSuccess is then not called.
                    LogUtil.e(e);
                }
            }
        }

        @Override
        public void onError(UiError uiError) {
            LogUtil.e(uiError.toString());
        }
    };


    public void doShareQQ(ShareGameCommandIn shareGameCommand, File file) {
        Bundle params = new Bundle();
        // The SDK reads the image from this absolute local path; appName carries the app's label
        // string.
        params.putString("imageLocalUrl", file.getAbsolutePath());
        params.putString("appName", ResUtil.getString(R.string.app_name));

        // 分享类型：纯图片
        params.putInt("req_type", 5);
        params.putInt("cflag", 2);

        // 分享好友
        tencent.shareToQQ(BombApplication.getCurrentActivity(), params, new IUiListener() {
            @Override
            public void onComplete(Object o) {
                // Completion shows a toast and reports success to the share command; onError and
                // onCancel below leave the command without a reply.
                ToastUtil.show("分享成功");
                shareGameCommand.success();
            }

            @Override
            public void onError(UiError uiError) {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    public void doShareQZone(ShareGameCommandIn shareGameCommand, File file) {
        // 分享QQ空间
        Bundle params = new Bundle();
        // Qzone takes images as a list under "imageUrl", here holding the one local file path,
        // with the app name as the summary.
        params.putInt("req_type", 3);
        params.putString("summary", ResUtil.getString(R.string.app_name));//选填
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(file.getAbsolutePath());

        params.putStringArrayList("imageUrl", imageUrls);//选填
        tencent.publishToQzone(BombApplication.getCurrentActivity(), params, new IUiListener() {
            @Override
            public void onComplete(Object o) {
                ToastUtil.show("分享成功");
                shareGameCommand.success();

            }

            @Override
            public void onError(UiError uiError) {

            }

            @Override
            public void onCancel() {

            }
        });
    }
}
