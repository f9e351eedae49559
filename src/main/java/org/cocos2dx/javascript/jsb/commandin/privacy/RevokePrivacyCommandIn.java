/*
 * Handles the "revokePrivacy" command by clearing the stored privacy consent and then showing the
 * privacy dialog again. If the current activity is not exactly AppActivity, AppActivity is started
 * first and the check is posted to run after a delay. Declining the dialog calls
 * BombApplication.finishAll.
 */
package org.cocos2dx.javascript.jsb.commandin.privacy;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.ThreadUtil;
import org.cocos2dx.javascript.util.ToastUtil;
import org.cocos2dx.javascript.widget.PrivacyDialog;

public class RevokePrivacyCommandIn extends BaseCommandIn  {

    /**
     * Transient keeps the field out of Java serialization, and the weak reference does not keep
     * the activity alive.
     */
    public transient WeakReference<Activity> activityWeakReference;

    @Override
    public String getCommandName() {
        return "revokePrivacy";
    }

    @Override
    public void onCommand() {
        Activity activity = BombApplication.getCurrentActivity();
        // With no current activity, consent is left as it was and nothing is shown.
        if (activity != null) {
            PrivacyDialog.cancelAgreePrivacy(activity);
            showLoginViewWithCheckPrivacy();
        }
    }

    public void showLoginViewWithCheckPrivacy() {
        final Activity currentActivity = BombApplication.getCurrentActivity();
        activityWeakReference = new WeakReference<>(currentActivity);
        // An exact class match, so a subclass of AppActivity takes the start-and-wait path.
        if (currentActivity.getClass() == AppActivity.class) {
            checkPrivacy(currentActivity);
            return;
        }
        Intent intent = new Intent(BombApplication.getCurrentActivity(), AppActivity.class);
        Activity activity = BombApplication.getCurrentActivity();
        activity.startActivity(intent);
        // After AppActivity is started, the check waits 2000 ms. It runs against the activity that
        // is current by then.
        ThreadUtil.postDelay(new Runnable() {
            @Override
            public void run() {
                checkPrivacy(BombApplication.getCurrentActivity());
            }
        }, 2000);
        ToastUtil.show("2秒后显示登录按钮");
    }

    /**
     * Shows the dialog only while consent is absent; agreeing leaves the app running and declining
     * ends all activities.
     */
    private void checkPrivacy(final Activity activity) {
        if (!PrivacyDialog.isAgreePrivacy(activity)) {
            PrivacyDialog privacyDialog = new PrivacyDialog(activity);
            privacyDialog.setCallback(agree -> {
                if (!agree) {
                    BombApplication.finishAll();
                }
            });
            privacyDialog.show();
        }
    }
}
