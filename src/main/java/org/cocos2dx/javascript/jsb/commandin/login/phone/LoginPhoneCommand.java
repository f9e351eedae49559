/*
 * Shows a phone-number login dialog for a ShowLoginViewCommandIn and reports the outcome back to
 * it. The dialog checks the number, asks the account service for an SMS code, and runs a 60-second
 * countdown before another code can be sent. Logging in first fetches a MobSec token and then
 * calls the phone login API. Success stores the returned uid, token and sid_new in
 * UserInfoProvider, calls loginSuccess and closes the dialog, while failure calls loginFailed and
 * leaves it open. Every request subscription and the countdown timer are disposed when the dialog
 * is dismissed.
 */
package org.cocos2dx.javascript.jsb.commandin.login.phone;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.ut.device.UTDevice;
import com.talvavia.bombcat.R;
import com.talvavia.network.base.ApiHelper;
import com.talvavia.network.beans.BaseResponse;
import com.talvavia.network.errorhandler.ResponseThrowable;
import com.talvavia.network.observer.BaseObserver;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.base.UserInfoProvider;
import org.cocos2dx.javascript.jsb.bean.LoginResult;
import org.cocos2dx.javascript.jsb.bean.UserInfo;
import org.cocos2dx.javascript.jsb.commandin.login.view.ShowLoginViewCommandIn;
import org.cocos2dx.javascript.mob.MobSecUtil;
import org.cocos2dx.javascript.network.BCNetWorkApi;
import org.cocos2dx.javascript.util.DimenUtil;
import org.cocos2dx.javascript.util.FreeUtil;
import org.cocos2dx.javascript.util.PkgUtil;
import org.cocos2dx.javascript.util.ResUtil;
import org.cocos2dx.javascript.util.StringUtil;
import org.cocos2dx.javascript.util.ToastUtil;

public class LoginPhoneCommand {

    /**
     * The command that receives loginSuccess or loginFailed from the dialog.
     */
    private ShowLoginViewCommandIn showLoginViewCommand;

    public LoginPhoneCommand(ShowLoginViewCommandIn showLoginViewCommand) {
        this.showLoginViewCommand = showLoginViewCommand;
    }

    /**
     * Builds a fresh dialog on each call with the current activity as its context, so no field
     * state carries over between attempts.
     */
    public void onCommand() {
        Activity activity = BombApplication.getCurrentActivity();
        PhoneLoginDialog phoneLoginDialog = new PhoneLoginDialog(activity, this, showLoginViewCommand);
        phoneLoginDialog.show();
    }


    /**
     * Dialog holding the phone and code fields; the close, send-code and login views share
     * onClickListener, which branches on the clicked view.
     */
    public static class PhoneLoginDialog extends AppCompatDialog {

        private ImageView imgClose;
        private EditText edtPhone;
        private EditText edtCode;
        private TextView tvSendCode;
        private ImageView imgLogin;
        private FrameLayout layoutProgress;

        /**
         * Subscriptions of the send-code and login requests, each added in onSubscribe, all
         * disposed in dismiss.
         */
        private List<Disposable> disposableList = new ArrayList<>();
        /**
         * Subscription of the current countdown only; each new countdown disposes the previous one
         * before replacing it.
         */
        private Disposable disposable;

        private LoginPhoneCommand loginPhoneCommand;
        private ShowLoginViewCommandIn showLoginViewCommand;

        public PhoneLoginDialog(Context context, LoginPhoneCommand loginPhoneCommand, ShowLoginViewCommandIn showLoginViewCommand) {
            super(context);

            this.loginPhoneCommand = loginPhoneCommand;
            this.showLoginViewCommand = showLoginViewCommand;

            Window window = getWindow();
            // A transparent window background leaves only the layout's own drawing visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Taps outside the dialog do nothing, while the back key cancels it; Android's
            // Dialog.cancel goes through dismiss, so the overridden dismiss still disposes
            // subscriptions.
            setCanceledOnTouchOutside(false);
            setCancelable(true);
            setContentView(R.layout.login_phone);

            imgClose = findViewById(R.id.img_close);
            edtPhone = findViewById(R.id.edt_phone);
            edtPhone.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        edtPhone.setCursorVisible(true);
                    }
                }
            );
            edtCode = findViewById(R.id.edt_code);
            tvSendCode = findViewById(R.id.tv_send_verify_code);
            imgLogin = findViewById(R.id.btn_login_phone);
            layoutProgress = findViewById(R.id.layout_progress);
            // The progress overlay stays hidden until a send-code request is issued; the login
            // callbacks only hide it.
            layoutProgress.setVisibility(View.GONE);

            imgClose.setOnClickListener(onClickListener);
            tvSendCode.setOnClickListener(onClickListener);
            imgLogin.setOnClickListener(onClickListener);
        }

        /**
         * The send button is disabled (no listener, greyed text) before the request goes out, so
         * repeated taps cannot send twice. Success hands over to countDown, which keeps the button
         * disabled, and failure restores it.
         */
        private void sendVerifyCode(String phone) {
            Observable observable = BCNetWorkApi.getAccountService().sendVerifyCode(phone);
            tvSendCode.setOnClickListener(null);
            tvSendCode.setTextColor(ResUtil.getColor(R.color.text_color_send_disable));
            ApiHelper.request(observable, new BaseObserver<BaseResponse<Object>>() {
                @Override
                public void onSubscribe(Disposable d) {
                    super.onSubscribe(d);
                    disposableList.add(d);
                }

                @Override
                public void onSuccess(BaseResponse<Object> objectBaseResponse) {
                    ToastUtil.show("发送成功");
                    layoutProgress.setVisibility(View.GONE);
                    countDown();
                }

                @Override
                public void onFailure(ResponseThrowable responseThrowable) {
                    tvSendCode.setOnClickListener(onClickListener);
                    tvSendCode.setTextColor(ResUtil.getColor(R.color.text_color_send_enable));
                    layoutProgress.setVisibility(View.GONE);
                    ToastUtil.show(responseThrowable.message);
                }
            });
            // The overlay is shown after the request is issued, and each callback hides it again.
            layoutProgress.setVisibility(View.VISIBLE);
        }

        /**
         * Runs a 60-tick countdown on the send button's label and keeps the button disabled until
         * the ticks finish.
         */
        private void countDown() {
            tvSendCode.setOnClickListener(null);
            tvSendCode.setTextColor(ResUtil.getColor(R.color.text_color_send_disable));

            // Disposing the previous countdown first prevents two timers from writing the label at
            // once.
            FreeUtil.dispose(disposable);

            // Emits 0 to 59 on the main thread, the first value at once and then one each second,
            // so the last tick lands after 59 seconds and onComplete follows directly.
            Observable.intervalRange(0, 60, 0, 1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // Shows the seconds left: tick 0 gives 60 and tick 59 gives 1.
                        String text = ResUtil.getString(R.string.label_verify_code_left, 60 - aLong);
                        tvSendCode.setText(text);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        // Completion restores the listener, the enabled colour and the original
                        // label, so a new code can be requested.
                        tvSendCode.setOnClickListener(onClickListener);
                        tvSendCode.setTextColor(ResUtil.getColor(R.color.text_color_send_enable));
                        tvSendCode.setText(ResUtil.getString(R.string.label_verify_code));
                    }
                });
        }

        /**
         * Sends the phone login request with the number, the code, the fixed value "1", the device
         * utdid from UTDevice, the app channel from PkgUtil and the MobSec token.
         */
        private void login(String phone, String verifyCode, String mobSecToken) {
            String utDid = UTDevice.getUtdid(getContext());
            String channel = PkgUtil.getChannel(getContext());

            Observable observable = BCNetWorkApi.getAccountService().phoneLogin(phone, verifyCode, "1", utDid, channel, mobSecToken);

            ApiHelper.request(
                observable, new BaseObserver<BaseResponse<LoginResult>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        disposableList.add(d);
                    }

                    @Override
                    public void onSuccess(BaseResponse<LoginResult> loginResultBaseResponse) {
                        // Copies token, sid_new and uid into a new UserInfo and stores it before
                        // notifying the command, so the provider already holds it when
                        // loginSuccess runs.
                        UserInfo userInfo = new UserInfo();
                        userInfo.token = loginResultBaseResponse.data.token;
                        userInfo.sid_new = loginResultBaseResponse.data.sid_new;
                        userInfo.uid = loginResultBaseResponse.data.uid;

                        UserInfoProvider.getInst().put(userInfo);

                        showLoginViewCommand.loginSuccess(1, loginResultBaseResponse.data.uid, loginResultBaseResponse.data.token, loginResultBaseResponse.data.sid_new);
                        layoutProgress.setVisibility(View.GONE);
                        // Dismissing also disposes the request subscriptions and any running
                        // countdown.
                        dismiss();
                    }

                    @Override
                    public void onFailure(ResponseThrowable responseThrowable) {
                        // On failure the dialog stays open and the login button takes taps again,
                        // so the user can correct the input and retry.
                        imgLogin.setOnClickListener(onClickListener);
                        showLoginViewCommand.loginFailed(responseThrowable.message);
                        layoutProgress.setVisibility(View.GONE);
                    }
                }
            );
        }

        /**
         * Every close path ends here: the close button, the back key via cancel, and a successful
         * login.
         */
        @Override
        public void dismiss() {
            super.dismiss();
            // Disposes the request subscriptions collected in the onSubscribe callbacks, and the
            // countdown timer.
            FreeUtil.dispose(disposableList);
            FreeUtil.dispose(disposable);
        }

        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == imgClose) {
                    dismiss();
                } else if(v == tvSendCode) {
                    // The number must be non-empty, exactly 11 characters long and start with "1".
                    // For example, "13800000000" passes, while "1380000000" (10 characters) and
                    // "23800000000" are each rejected with a toast.
                    final String phone = edtPhone.getText().toString();
                    if (StringUtil.isEmpty(phone)) {
                        ToastUtil.show("请输入手机号");
                        return;
                    } else if (phone.length() != 11) {
                        ToastUtil.show("请输入正确的手机号！");
                        return;
                    } else if (!phone.startsWith("1")) {
                        ToastUtil.show("请输入正确的手机号！");
                        return;
                    }
                    //发送验证码
                    sendVerifyCode(phone);
                } else if(v == imgLogin) {
                    // Login repeats the send-code number checks and also requires a non-empty
                    // code; if any check fails, no request starts and the button stays clickable.
                    final String phone = edtPhone.getText().toString();
                    if (StringUtil.isEmpty(phone)) {
                        ToastUtil.show("请输入手机号");
                        return;
                    } else if (phone.length() != 11) {
                        ToastUtil.show("请输入正确的手机号！");
                        return;
                    } else if (!phone.startsWith("1")) {
                        ToastUtil.show("请输入正确的手机号！");
                        return;
                    }
                    final String verifyCode = edtCode.getText().toString();
                    if (StringUtil.isEmpty(verifyCode)) {
                        ToastUtil.show("请输入验证码");
                        return;
                    }
                    //登录，请求结束前不再响应点击
                    imgLogin.setOnClickListener(null);
                    // The MobSec token is fetched first and login starts only from its callback.
                    // The login button stays without a listener until the request fails or the
                    // dialog closes.
                    MobSecUtil.getToken(
                        new MobSecUtil.GetMobSecTokenCallBack() {
                            @Override
                            public void getTokenComplete(String token) {
                                login(phone, verifyCode, token);
                            }
                        }
                    );
                }
            }
        };

        @Override
        public void show() {
            // The window size is set after super.show, once the window exists. The width is the
            // full screen width minus 60 dp: if 60 dp converts to 180 px on a 1080 px screen, the
            // dialog is 900 px wide, and its height wraps the content.
            super.show();
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.width = displayMetrics.widthPixels - DimenUtil.dp2px(getContext(), 60);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(layoutParams);
        }
    }
}
