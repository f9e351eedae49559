/*
 * An Application that sets up storage and customer service at startup, defers consent-dependent
 * SDKs until the privacy agreement, and keeps an ordered list of live Activities through lifecycle
 * callbacks. The static app reference and that list back getCurrentActivity, getGameActivity and
 * finishAll. All three return null or do nothing before onCreate has run.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.cocos2dx.javascript.jsb.commandin.customerservice.QiYuGlideImageLoader;
import org.cocos2dx.javascript.mob.MobSecUtil;
import org.cocos2dx.javascript.stat.TdInst;
import org.cocos2dx.javascript.util.JsbLogUtil;
import org.cocos2dx.javascript.widget.PrivacyDialog;

public class BombApplication extends Application {

    private static final String TAG = "BombApplication";

    private static final String QIYU_APP_KEY = "YOUR_QIYU_APP_KEY";

    /**
     * Set first in onCreate, so the static lookups work from then on.
     */
    public static BombApplication app;

    /**
     * 存活的 Activity，最近创建或恢复的排在最后
     */
    private final List<Activity> activityList = new LinkedList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        MMKV.initialize(this);
        // 七鱼客服
        Unicorn.config(this, QIYU_APP_KEY, new YSFOptions(), new QiYuGlideImageLoader(this));
        // activityCallbacks is a field initialized at construction, so it is non-null here, and
        // registering in onCreate happens before any Activity is created.
        registerActivityLifecycleCallbacks(activityCallbacks);

        // 已同意隐私协议时直接初始化，否则等隐私弹窗同意后由 AppActivity 调用
        if (PrivacyDialog.isAgreePrivacy(this)) {
            initSdkAfterPrivacy();
        }
    }

    /**
     * 需要用户同意隐私协议后才能初始化的 SDK
     */
    public void initSdkAfterPrivacy() {
        JsbLogUtil.i(TAG, "initSdkAfterPrivacy");
        TdInst.init(this);
        MobSecUtil.initSDK(this);
    }

    /**
     * 当前（最近创建或恢复的）Activity，没有时为 null
     */
    public static Activity getCurrentActivity() {
        if (app == null || app.activityList.isEmpty()) {
            return null;
        }
        // Example: launch A, then B, then resume A again; the list is [B, A], so A is returned.
        return app.activityList.get(app.activityList.size() - 1);
    }

    /**
     * 存活的游戏界面（最近创建或恢复的），没有时为 null
     */
    public static AppActivity getGameActivity() {
        if (app == null) {
            return null;
        }
        // Scans from the end so that the most recently resumed AppActivity wins over older
        // instances.
        for (int i = app.activityList.size() - 1; i >= 0; i--) {
            if (app.activityList.get(i) instanceof AppActivity) {
                return (AppActivity) app.activityList.get(i);
            }
        }
        return null;
    }

    /**
     * 关闭所有 Activity
     */
    public static void finishAll() {
        if (app == null) {
            return;
        }
        // Iterates over a copy so that removals from onActivityDestroyed cannot change the list
        // during the loop.
        for (Activity activity : new ArrayList<>(app.activityList)) {
            activity.finish();
        }
    }

    private final ActivityLifecycleCallbacks activityCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activityList.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Removing and then adding moves an Activity already in the list to the end without
            // duplicating it.
            activityList.remove(activity);
            activityList.add(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activityList.remove(activity);
        }
    };
}
