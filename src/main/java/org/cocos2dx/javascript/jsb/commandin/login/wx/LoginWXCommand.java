/*
 * Runs one WX login on behalf of the login view. The WxSNS singleton starts the authorization and
 * calls wxLoginSuccess with a code. A MobSecUtil token is fetched next, and the code, token, app
 * id string and channel are sent to SNS_WX_Login. On success token, sid_new and uid are stored
 * through UserInfoProvider and passed to the view command's loginSuccess, which removes the panel.
 * On failure the message goes to loginFailed, leaving the panel up.
 */
package org.cocos2dx.javascript.jsb.commandin.login.wx;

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

public class LoginWXCommand {

    private ShowLoginViewCommandIn showLoginViewCommand;

    public LoginWXCommand(ShowLoginViewCommandIn showLoginViewCommand) {
        this.showLoginViewCommand = showLoginViewCommand;
    }

    public void onCommand() {
        // Hands this command to the WxSNS singleton, which starts the authorization.
        WxSNS.getInstance().requestWXLogin(this);
    }

    public void wxLoginSuccess(String code) {
        // The server call needs the MobSecUtil token, so loginForWX runs from inside this
        // callback.
        MobSecUtil.getToken(new MobSecUtil.GetMobSecTokenCallBack() {
            @Override
            public void getTokenComplete(String token) {
                loginForWX(code, token);
            }
        });
    }

    private void loginForWX(String code, String token) {
        String channel = PkgUtil.getChannel(BombApplication.app);
        ApiHelper.request(BCNetWorkApi.getAccountService().SNS_WX_Login("YOUR_WX_APP_ID", code, channel, token), new BaseObserver<BaseResponse<LoginResult>>() {

            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
            }

            @Override
            public void onSuccess(BaseResponse<LoginResult> resultBaseResponse) {
                UserInfo userInfo = new UserInfo();
                userInfo.token = resultBaseResponse.data.token;
                // Unlike the QQ path, sid_new is also stored in UserInfo here.
                userInfo.sid_new = resultBaseResponse.data.sid_new;
                userInfo.uid = resultBaseResponse.data.uid;

                UserInfoProvider.getInst().put(userInfo);
                // Passes type 2 with uid, token and sid_new, the same type value the QQ path
                // sends.
                showLoginViewCommand.loginSuccess(2, resultBaseResponse.data.uid, resultBaseResponse.data.token, resultBaseResponse.data.sid_new);
                ToastUtil.show(ResUtil.getString(R.string.login_success));
            }

            @Override
            public void onFailure(ResponseThrowable e) {
                // The error message becomes the view command's fail result, and the panel stays so
                // another button can be tried.
                showLoginViewCommand.loginFailed(e.getMessage());
            }
        });
    }

}
