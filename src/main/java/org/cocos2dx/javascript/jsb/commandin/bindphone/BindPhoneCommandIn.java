/*
 * Handles the bindPhone command by showing a dialog where the user enters a phone number, asks the
 * account service to send a verification code, then submits the number with the code to bind it.
 * In this file the command's success is reported only from a successful bind request, and its
 * result carries the bound phone number. Sending a code disables the send button until the request
 * fails or a 60-second countdown ends. Request subscriptions and the countdown are kept in fields
 * so dismiss() can cancel them.
 */
package org.cocos2dx.javascript.jsb.commandin.bindphone;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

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
import org.cocos2dx.javascript.jsb.bean.UserInfo;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.network.BCNetWorkApi;
import org.cocos2dx.javascript.util.DimenUtil;
import org.cocos2dx.javascript.util.FreeUtil;
import org.cocos2dx.javascript.util.ResUtil;
import org.cocos2dx.javascript.util.StringUtil;
import org.cocos2dx.javascript.util.ToastUtil;

public class BindPhoneCommandIn extends BaseCommandIn {
    @Override
    public String getCommandName() {
        return "bindPhone";
    }

    @Override
    public void onCommand() {
        // The dialog keeps this command so it can reply once the bind request succeeds.
        PhoneBindDialog phoneBindDialog = new PhoneBindDialog(BombApplication.getCurrentActivity(), this);
        phoneBindDialog.show();
    }

    public static class PhoneBindDialog extends AppCompatDialog {
        private BindPhoneCommandIn bindPhoneCommand;
        private ImageView imgClose;
        private EditText edtPhone;
        private EditText edtCode;
        private TextView tvSendCode;
        private ImageView imgBind;
        private FrameLayout layoutProgress;
        /**
         * Holds the running countdown subscription, separate from the request subscriptions below.
         */
        private Disposable disposable;
        /**
         * Collects every send and bind request subscription so dismiss() can cancel all of them at
         * once.
         */
        private List<Disposable> disposableList = new ArrayList<>();


        /**
         * One listener serves the close, send-code and bind views, telling them apart by view
         * identity. Both actions accept a phone only if it is non-empty, exactly 11 characters
         * long and starts with "1"; for example, "12345678901" passes. The bind action also
         * requires a non-empty code.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imgClose) {
                    dismiss();
                } else if (v == tvSendCode) {
                    String phone = edtPhone.getText().toString();
                    if (StringUtil.isEmpty(phone)) {
                        ToastUtil.show("请输入手机号");
                        return;
                    }
                    if (phone.length() != 11) {
                        ToastUtil.show("请输入正确的手机号！");
                        return;
                    }
                    if (!phone.startsWith("1")) {
                        ToastUtil.show("请输入正确的手机号！");
                        return;
                    }
                    sendVerifyCode(phone);
                } else if (v == imgBind) {
                    String phone = edtPhone.getText().toString();
                    if (StringUtil.isEmpty(phone)) {
                        ToastUtil.show("请输入手机号");
                        return;
                    }
                    if (phone.length() != 11) {
                        ToastUtil.show("请输入正确的手机号！");
                        return;
                    }
                    if (!phone.startsWith("1")) {
                        ToastUtil.show("请输入正确的手机号！");
                        return;
                    }
                    String code = edtCode.getText().toString();
                    if (code == null || code.length() == 0) {
                        ToastUtil.show("请输入验证码");
                        return;
                    }

                    bind(phone, code);
                }
            }
        };



        public PhoneBindDialog(Context context, BindPhoneCommandIn bindPhoneCommand) {
            super(context);
            this.bindPhoneCommand = bindPhoneCommand;

            // The transparent window background lets the layout's own shape show; the back key can
            // still cancel the dialog, but a touch outside it cannot.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setCanceledOnTouchOutside(false);
            setCancelable(true);

            setContentView(R.layout.bind_phone);
            imgClose = findViewById(R.id.img_close);
            edtPhone = findViewById(R.id.edt_phone);
            // Shows the cursor again when the phone field is tapped.
            edtPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edtPhone.setCursorVisible(true);
                }
            });
            edtCode = findViewById(R.id.edt_code);
            tvSendCode = findViewById(R.id.tv_send_verify_code);
            imgBind = findViewById(R.id.btn_bind_phone);
            layoutProgress = findViewById(R.id.layout_progress);
            // The progress overlay starts hidden and is shown only while a request is pending.
            layoutProgress.setVisibility(View.GONE);

            imgClose.setOnClickListener(onClickListener);
            tvSendCode.setOnClickListener(onClickListener);
            imgBind.setOnClickListener(onClickListener);
        }

        private void sendVerifyCode(String phone) {
            Observable observable = BCNetWorkApi.getAccountService().sendVerifyCode(phone);
            // Removes the click listener before the request starts, so repeated taps cannot send
            // duplicate code requests while one is pending.
            tvSendCode.setOnClickListener(null);
            tvSendCode.setTextColor(ResUtil.getColor(R.color.text_color_send_disable));
            ApiHelper.request(observable, new BaseObserver<BaseResponse<Object>>() {

                @Override
                public void onSubscribe(Disposable d) {
                    super.onSubscribe(d);
                    disposableList.add(d);
                }

                @Override
                public void onSuccess(BaseResponse<Object> response) {
                    ToastUtil.show("发送成功");
                    layoutProgress.setVisibility(View.GONE);

                    countDown();
                }

                @Override
                public void onFailure(ResponseThrowable e) {
                    // On failure the send button is re-enabled right away, with no countdown, so
                    // the user can retry.
                    tvSendCode.setOnClickListener(onClickListener);
                    tvSendCode.setTextColor(ResUtil.getColor(R.color.text_color_send_enable));
                    layoutProgress.setVisibility(View.GONE);
                    ToastUtil.show(e.message);
                }
            });
            // The overlay is shown after the request is handed off; both callbacks hide it again.
            layoutProgress.setVisibility(View.VISIBLE);
        }

        private void countDown() {
            tvSendCode.setOnClickListener(null);
            tvSendCode.setTextColor(ResUtil.getColor(R.color.text_color_send_disable));

            // Cancels any earlier countdown first, so two timers never update the label at once.
            FreeUtil.dispose(disposable);
            // Emits 0 through 59, the first at once and then one per second on the main thread, so
            // views can be updated directly.
            Observable.intervalRange(0, 60, 0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposable = d;
                        }

                        @Override
                        public void onNext(Long aLong) {
                            // Shows the seconds left as 60 minus the tick: 60 on the first tick,
                            // down to 1 on the last.
                            String str = ResUtil.getString(R.string.label_verify_code_left, 60 - aLong);
                            tvSendCode.setText(str);
                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastUtil.show(e.toString());
                        }

                        @Override
                        public void onComplete() {
                            // After the last tick, the listener, the enabled color and the default
                            // label are restored.
                            tvSendCode.setOnClickListener(onClickListener);
                            tvSendCode.setTextColor(ResUtil.getColor(R.color.text_color_send_enable));
                            tvSendCode.setText(ResUtil.getString(R.string.label_verify_code));
                        }
                    });
        }

        private void bind(String phone, String code) {
            UserInfo userInfo = UserInfoProvider.getInst().get();
            // Without stored user info, no bind request is made and the dialog stays open.
            if (userInfo == null) {
                return;
            }
            userInfo.token = userInfo.token;
            UserInfoProvider.getInst().save();
            Observable observable = BCNetWorkApi.getAccountService().phoneBind(phone, code);
            ApiHelper.request(observable, new BaseObserver<BaseResponse<Void>>() {

                @Override
                public void onSubscribe(Disposable d) {
                    super.onSubscribe(d);
                    disposableList.add(d);
                }

                @Override
                public void onSuccess(BaseResponse<Void> response) {
                    // Clears the command's results before adding the phone, then completes the
                    // command with success and closes the dialog.
                    bindPhoneCommand.clear();
                    bindPhoneCommand.addResult("phone", phone);
                    bindPhoneCommand.success();
                    layoutProgress.setVisibility(View.GONE);
                    dismiss();
                }

                @Override
                public void onFailure(ResponseThrowable e) {
                    // On failure the dialog stays open with its inputs, so the user can correct
                    // the code and try again.
                    ToastUtil.show(e.message);
                    layoutProgress.setVisibility(View.GONE);
                }
            });

        }

        @Override
        public void dismiss() {
            super.dismiss();
            // Cancels the send and bind requests still in flight and the countdown, so their
            // callbacks don't act on a closed dialog.
            FreeUtil.dispose(disposableList);
            FreeUtil.dispose(disposable);
        }

        @Override
        public void show() {
            super.show();
            DisplayMetrics d = Resources.getSystem().getDisplayMetrics();
            android.view.WindowManager.LayoutParams p = getWindow().getAttributes();
            // Window attributes are set after super.show(), so the width applies to the shown
            // window. The width is the screen width minus 60dp; for example, if 60dp converts to
            // 180px on a 1080px-wide screen, the dialog is 900px wide.
            p.width = d.widthPixels - DimenUtil.dp2px(getContext(), 60);
            p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(p);
        }
    }
}
