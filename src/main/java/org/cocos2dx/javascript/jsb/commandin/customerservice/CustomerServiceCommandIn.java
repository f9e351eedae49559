/*
 * Opens customer service either as a web page or through the QiYu Unicorn SDK. onCommand first
 * checks that the current activity is alive. A non-empty url then goes to the game activity's web
 * view; otherwise openQiYuCustomerService runs. For a signed-in uid that method registers user
 * info with Unicorn asynchronously and opens the chat screen only from the success callback, while
 * guests open it directly. Each path reports through success or fail, and the signed-in path does
 * so from inside the SDK callbacks.
 */
package org.cocos2dx.javascript.jsb.commandin.customerservice;

import android.app.Activity;
import android.text.TextUtils;

import com.qiyukf.nimlib.sdk.RequestCallback;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.talvavia.network.utils.LogUtil;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 打开客服命令输入类
 */
public class CustomerServiceCommandIn extends BaseCommandIn {

    // 记录最近一次成功设置到Unicorn的用户UID
    private static String sCurrentUserId = null;

    private static final String TAG = "CustomerService";

    public String title; // 客服标题
    public String uid; // 用户uid
    public String avatar; // 用户头像url
    public String nickname; // 用户昵称
    /**
     * When non-empty, url alone decides the path, and the user fields below are not used.
     */
    public String url; // 客服url

    // QiYu常量配置
    private static final String FIXED_GROUP_ID = "482240062";
    /**
     * Passed as the consult source's robotId in openServiceActivity.
     */
    private static final long FIXED_TEMPLATE_ID = 6649792L;
    private static final String FIXED_LANGUAGE = "zh-cn";
    private static final String FIXED_PRODUCT_NAME = "拆弹猫";

    @Override
    public String getCommandName() {
        return "openCustomerService";
    }

    @Override
    public void onCommand() {
        Activity currentActivity = BombApplication.getCurrentActivity();
        // A finishing or destroyed activity is handled like a missing one, so nothing is opened on
        // a screen that is going away.
        if (currentActivity == null || currentActivity.isFinishing() || currentActivity.isDestroyed()) {
            fail("Activity is null");
            LogUtil.e(TAG, "Current activity is null");
            return;
        }

        try {
            // 如果url参数不为空，使用网页客服
            if (!TextUtils.isEmpty(url)) {
                // 检查是否在游戏页面（AppActivity）
                if (currentActivity instanceof AppActivity) {
                    ((AppActivity) currentActivity).openCustomerServiceWebView(url);
                    success();
                } else {
                    fail("游戏页面不可用");
                }
                return;
            }

            // 否则使用QiYu客服
            openQiYuCustomerService(currentActivity);
        } catch (Exception e) {
            // Exceptions from the QiYu path are already caught inside openQiYuCustomerService, so
            // this catch mainly covers the web view call.
            LogUtil.e(TAG, "打开客服失败");
            fail("打开客服失败");
        }
    }

    /**
     * 初始化并打开QiYu客服
     */
    private void openQiYuCustomerService(Activity currentActivity) {
        try {
            // An empty uid or "0" counts as a guest, so no user info is set before the chat opens.
            if (TextUtils.isEmpty(uid) || "0".equals(uid)) {
                // 当前用户为空或游客，直接打开客服
                openServiceActivity(currentActivity);
            } else {
                // 设置用户信息
                LogUtil.w(TAG, "set user info: " + uid);
                // The SDK user id is the uid with a fixed prefix; for example, uid 123 becomes
                // "bombcat_123".
                String userId = "bombcat_" + uid;
                YSFUserInfo userInfo = new YSFUserInfo();
                userInfo.userId = userId;

                // 构建data属性，包含自定义信息项
                JSONArray dataArray = new JSONArray();
                if (!TextUtils.isEmpty(avatar)) {
                    JSONObject avatarItem = new JSONObject();
                    avatarItem.put("key", "avatar");
                    avatarItem.put("label", "头像");
                    avatarItem.put("value", avatar);
                    dataArray.put(avatarItem);
                }
                JSONObject platformItem = new JSONObject();
                platformItem.put("key", "platform");
                platformItem.put("label", "平台");
                platformItem.put("value", "Android");
                dataArray.put(platformItem);

                if (!TextUtils.isEmpty(nickname)) {
                    JSONObject accountItem = new JSONObject();
                    accountItem.put("index", 0);
                    accountItem.put("key", "account");
                    accountItem.put("label", "账号");
                    // The account value joins nickname and uid; for example, nickname "Tom" and
                    // uid 123 give "Tom-123".
                    accountItem.put("value", nickname + "-" + uid);
                    accountItem.put("href", "https://admin.example/#/user/detail?uid=" + uid);
                    dataArray.put(accountItem);
                }
                JSONObject productNameItem = new JSONObject();
                productNameItem.put("key", "product_name");
                productNameItem.put("label", "产品名称");
                productNameItem.put("value", FIXED_PRODUCT_NAME);
                dataArray.put(productNameItem);

                // This is always true, because the platform and product items are added
                // unconditionally.
                if (dataArray.length() > 0) {
                    userInfo.data = dataArray.toString();
                }

                // setUserInfo is asynchronous, and the chat opens only after it succeeds, so the
                // session starts with this user's info set. On failure or exception the command
                // fails with the code or message, and no chat opens.
                Unicorn.setUserInfo(userInfo, new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        // Records the uid that was last set successfully; being static, it
                        // outlives this command instance.
                        sCurrentUserId = uid;
                        openServiceActivity(currentActivity);
                    }

                    @Override
                    public void onFailed(int code) {
                        LogUtil.e(TAG, "setUserInfo failed with code: " + code);
                        fail("打开客服失败: " + code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        LogUtil.e(TAG, "setUserInfo throw exception: " + exception.getMessage());
                        fail("打开客服失败: " + exception.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            // Catches errors while building the JSON items or making the setUserInfo call;
            // failures the SDK reports later arrive through the callbacks instead.
            LogUtil.e(TAG, "Error in logout process: " + e.getMessage());
            fail("打开客服失败: " + e.getMessage());
        }
    }

    /**
     * 打开七鱼客服会话页面
     */
    private void openServiceActivity(Activity currentActivity) {
        try {
            // The consult source has a fixed title and description. The group and robot ids come
            // from the constants above, and the group id is parsed from its string form.
            ConsultSource source = new ConsultSource("来自拆弹猫安卓", "拆弹猫安卓客服", null);
            source.groupId = Long.parseLong(FIXED_GROUP_ID);
            source.robotId = FIXED_TEMPLATE_ID;

            // 使用传入的标题，如果为空则使用默认标题
            String serviceTitle = !TextUtils.isEmpty(title) ? title : "在线客服";
            Unicorn.openServiceActivity(currentActivity, serviceTitle, source);
            success();
        } catch (Exception e) {
            fail("打开客服失败: " + e.getMessage());
        }
    }
}
