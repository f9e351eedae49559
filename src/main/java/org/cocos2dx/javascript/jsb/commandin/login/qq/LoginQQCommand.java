/*
 * Runs one QQ login on behalf of the login view. QQSns starts the QQ authorization and returns the
 * access token and openid through qqLoginSuccess. A MobSecUtil token is fetched next, and then all
 * three values go with the app channel to the account service's SNS_QQ_Login endpoint. On success
 * the returned uid and token are stored through UserInfoProvider and handed to the
 * ShowLoginViewCommandIn that created this command. On failure only a toast with the error message
 * is shown.
 */
package org.cocos2dx.javascript.jsb.commandin.login.qq;

import com.talvavia.bombcat.R;
import com.talvavia.network.base.ApiHelper;
import com.talvavia.network.beans.BaseResponse;
import com.talvavia.network.errorhandler.ResponseThrowable;
import com.talvavia.network.observer.BaseObserver;

import io.reactivex.disposables.Disposable;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.base.UserInfoProvider;
import org.cocos2dx.javascript.jsb.bean.LoginResult;
import org.cocos2dx.javascript.jsb.bean.UserInfo;
import org.cocos2dx.javascript.jsb.commandin.login.view.ShowLoginViewCommandIn;
import org.cocos2dx.javascript.mob.MobSecUtil;
import org.cocos2dx.javascript.network.BCNetWorkApi;
import org.cocos2dx.javascript.util.PkgUtil;
import org.cocos2dx.javascript.util.ResUtil;
import org.cocos2dx.javascript.util.ToastUtil;

public class LoginQQCommand {

    /**
     * Login view command that receives the result; it is set once in the constructor and used from
     * the network callback.
     */
    private ShowLoginViewCommandIn showLoginViewCommand;

    public LoginQQCommand(ShowLoginViewCommandIn showLoginViewCommand) {
        this.showLoginViewCommand = showLoginViewCommand;
    }

    public void onCommand() {
        // QQSns stores this instance as the target of its shared listener, so qqLoginSuccess is
        // called only if QQ SSO is supported and authorization completes.
        QQSns.getInstance().requestQQLogin(this);
    }

    public void qqLoginSuccess(String accessToken, String openId) {
        // The server call needs the MobSecUtil token, so loginForQQ runs from inside this callback
        // rather than directly.
        MobSecUtil.getToken(new MobSecUtil.GetMobSecTokenCallBack() {
            @Override
            public void getTokenComplete(String token) {
                loginForQQ(accessToken, openId, token);
            }
        });
    }

    private void loginForQQ(String accessToken, String openId, String token) {
        String channel = PkgUtil.getChannel(BombApplication.app);
        ApiHelper.request(BCNetWorkApi.getAccountService().SNS_QQ_Login(accessToken, openId, channel, token), new BaseObserver<BaseResponse<LoginResult>>() {

            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
            }

            @Override
            public void onSuccess(BaseResponse<LoginResult> resultBaseResponse) {
                UserInfo userInfo = new UserInfo();
                // Only token and uid are copied into the stored UserInfo; sid_new is passed on to
                // the view command below but is not kept here.
                userInfo.token = resultBaseResponse.data.token;
                userInfo.uid = resultBaseResponse.data.uid;

                UserInfoProvider.getInst().put(userInfo);
                // Passes type 2 with uid, token and sid_new to loginSuccess, which also removes
                // the login panel.
                showLoginViewCommand.loginSuccess(2, resultBaseResponse.data.uid, resultBaseResponse.data.token, resultBaseResponse.data.sid_new);
                ToastUtil.show(ResUtil.getString(R.string.login_success));
            }

            @Override
            public void onFailure(ResponseThrowable e) {
                // Failure is shown as a toast only, and the login panel stays on screen.
                ToastUtil.show(e.getMessage());
            }
        });
    }

}
