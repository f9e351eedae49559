/*
 * Handles the "login" command by laying a login panel over the decor view of AppActivity,
 * switching to AppActivity first if another activity is in front. The panel holds a consent
 * checkbox, two links to protocol pages, and phone and WX buttons that create LoginPhoneCommand or
 * LoginWXCommand with this instance as the target. Both buttons require the checkbox to be
 * selected. Those commands call back loginSuccess, which removes the panel, fills the result with
 * type, uid, token and sid_new, records the login with TdInst and completes the command. They may
 * instead call loginFailed, which fails it.
 */
package org.cocos2dx.javascript.jsb.commandin.login.view;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvavia.bombcat.R;

import java.lang.ref.WeakReference;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.common.webview.WebViewActivity;
import org.cocos2dx.javascript.jsb.commandin.login.phone.LoginPhoneCommand;
import org.cocos2dx.javascript.jsb.commandin.login.wx.LoginWXCommand;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.stat.TdInst;
import org.cocos2dx.javascript.util.ResUtil;
import org.cocos2dx.javascript.util.ThreadUtil;
import org.cocos2dx.javascript.util.ToastUtil;

/**
 * Desc: 显示登录View
 */
public class ShowLoginViewCommandIn extends BaseCommandIn {

    /**
     * Weak reference to the activity holding the panel, so removeLoginView can find it without
     * keeping the activity alive; it is refreshed in onCommand and initView. Like the view fields
     * below, it is transient, so Java serialization of the command skips it.
     */
    public transient WeakReference<Activity> activityWeakReference;

    /**
     * The selected state of imgCheck is the consent flag that both login buttons read.
     */
    public transient ImageView imgCheck;
    public transient TextView tvWebPage1;
    public transient TextView tvWebPage2;

    public void loginSuccess(int type, long uid, String token, String sid_new) {
        // The panel is removed before the result is built. TdInst.onLogin runs before success()
        // and bindRoas after it.
        removeLoginView();

        clear();
        addResult("type", type);
        addResult("uid", uid);
        addResult("token", token);
        addResult("sid_new", sid_new);

        TdInst.onLogin(uid);
        success();

        TdInst.bindRoas();
    }

    public void loginFailed(String msg) {
        // Only fails the command; the panel stays so the user can try another login button.
        fail(msg);
    }

    private void removeLoginView() {
        // Every step checks for null, because the activity may be gone or the panel may be absent
        // or already removed, so a second call does nothing.
        Activity activity = activityWeakReference.get();
        if (activity != null) {
            View layoutLoginView = activity.findViewById(R.id.layout_login_view);
            if (layoutLoginView != null) {
                ViewGroup parent = (ViewGroup) layoutLoginView.getParent();
                if (parent != null) {
                    parent.removeView(layoutLoginView);
                }
            }
        }
    }

    @Override
    public String getCommandName() {
        return "login";
    }

    @Override
    public void onCommand() {
        Activity activity = BombApplication.getCurrentActivity();
        activityWeakReference = new WeakReference<>(activity);
        // This is an exact class match, so a subclass of AppActivity would also take the relaunch
        // path.
        if (activity.getClass() == AppActivity.class) {
            initView();
        } else {
            Intent intent = new Intent(BombApplication.getCurrentActivity(), AppActivity.class);
            BombApplication.getCurrentActivity().startActivity(intent);
            // The panel is built 2000 ms after AppActivity is started, matching the two seconds in
            // the toast. initView re-reads the current activity then, so it attaches to whatever
            // activity is in front at that moment.
            ThreadUtil.postDelay(new Runnable() {
                @Override
                public void run() {
                    initView();
                }
            }, 2000);
            ToastUtil.show("2秒后显示登录按钮");
        }

    }

    private void initView() {
        Activity activity = BombApplication.getCurrentActivity();
        // The reference is refreshed because the delayed path may run in a different activity than
        // the one onCommand saw.
        activityWeakReference = new WeakReference<>(activity);
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        // An existing panel is removed first, so at most one view with the layout_login_view id is
        // attached.
        removeLoginView();
        View content = LayoutInflater.from(activity).inflate(R.layout.login_view, rootView, false);
        // removeLoginView later looks up the panel by this id.
        content.setId(R.id.layout_login_view);

        imgCheck = content.findViewById(R.id.img_check);
        tvWebPage1 = content.findViewById(R.id.tv_web_page_1);
        tvWebPage2 = content.findViewById(R.id.tv_web_page_2);
        // Consent starts unchecked each time the panel is built; both the checkbox and the tv_read
        // text toggle it.
        imgCheck.setSelected(false);
        imgCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgCheck.setSelected(!imgCheck.isSelected());
            }
        });

        View tvRead = content.findViewById(R.id.tv_read);
        tvRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgCheck.setSelected(!imgCheck.isSelected());
            }
        });

        tvWebPage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.launchUserProtocol(v.getContext());
            }
        });

        tvWebPage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.launchPrivacyPolicy(v.getContext());
            }
        });

        ImageView imgLoginPhone = content.findViewById(R.id.img_login_phone);
        ImageView imgLoginWx = content.findViewById(R.id.img_login_wx);
        // Added at full size over the decor view, because the inflate above used attachToRoot
        // false.
        rootView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        imgLoginPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without consent only a tip toast appears. With consent, each tap makes a new
                // LoginPhoneCommand that reports back to this instance.
                if (imgCheck.isSelected()) {
                    LoginPhoneCommand phoneCommandIn = new LoginPhoneCommand(ShowLoginViewCommandIn.this);
                    phoneCommandIn.onCommand();
                } else {
                    ToastUtil.show(ResUtil.getString(R.string.privacy_policy_tip));
                }
            }
        });

        imgLoginWx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same consent rule as the phone button; each tap creates a new LoginWXCommand.
                if (imgCheck.isSelected()) {
                    LoginWXCommand loginWXCommand = new LoginWXCommand(ShowLoginViewCommandIn.this);
                    loginWXCommand.onCommand();
                } else {
                    ToastUtil.show(ResUtil.getString(R.string.privacy_policy_tip));
                }
            }
        });
    }


}
