/*
 * Hosts the Cocos game and routes Android callbacks to native features. onCreate covers the window
 * with a launch image, creates the ad bridge and the customer-service page, and registers a
 * connectivity receiver. It then either checks for updates or shows the privacy dialog first.
 * Permission results go to the customer-service page, then to listeners stored by request(), then
 * to RequestPermissionCommandIn. Activity results go to registered delegates, the customer-service
 * page and the QQ SDK. onDestroy undoes the receiver registration and releases the page and the
 * update manager.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tencent.tauth.Tencent;
import com.talvavia.bombcat.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.base.IActivityDelegate;
import org.cocos2dx.javascript.base.IActivityDelegateOwner;
import org.cocos2dx.javascript.common.webview.CustomerServicePage;
import org.cocos2dx.javascript.jsb.commandin.adsdk.core.AdSdkBridge;
import org.cocos2dx.javascript.jsb.commandin.adsdk.sigmob.SigmobAdSdkComponent;
import org.cocos2dx.javascript.jsb.commandin.gme.GmeInitCommandIn;
import org.cocos2dx.javascript.jsb.commandin.login.qq.QQSns;
import org.cocos2dx.javascript.jsb.commandin.permission.RequestPermissionCommandIn;
import org.cocos2dx.javascript.jsb.commandin.share.OnGrantedListener;
import org.cocos2dx.javascript.network.NetStatusReceiver;
import org.cocos2dx.javascript.util.CollectionUtil;
import org.cocos2dx.javascript.version.VersionUpdateManager;
import org.cocos2dx.javascript.widget.PrivacyDialog;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * 游戏界面
 */
public class AppActivity extends Cocos2dxActivity implements IActivityDelegateOwner {
    //activity 生命周期代理接口
    private List<IActivityDelegate> delegateList = new LinkedList<>();
    //网络监听
    private NetStatusReceiver receiver = new NetStatusReceiver();
    //网页客服
    private CustomerServicePage customerServicePage;
    //等待授权结果的回调，按请求码保存
    private Map<Integer, OnGrantedListener> grantedListeners = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 启动背景图，由 hideLaunchBg 命令淡出移除
        ViewGroup content = (ViewGroup) getWindow().getDecorView();
        // The image is added to the decor view, so it covers the whole window, including the game
        // content; its id lets later code find and remove it.
        ImageView splashBgImage = new ImageView(this);
        splashBgImage.setId(R.id.splash_bg_image_view);
        splashBgImage.setImageResource(R.mipmap.window_bg);
        content.addView(splashBgImage, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        new AdSdkBridge(this, new SigmobAdSdkComponent());
        customerServicePage = new CustomerServicePage(this);

        //网络变化监听
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Unregistered in onDestroy; the pair must stay balanced, or unregisterReceiver throws.
        registerReceiver(receiver, filter);

        if (PrivacyDialog.isAgreePrivacy(this)) {
            VersionUpdateManager.getInstance().checkUpdate(this);
        } else {
            // 同意后初始化 SDK 并检查更新，拒绝则退出
            PrivacyDialog privacyDialog = new PrivacyDialog(this);
            // BombApplication.onCreate skips SDK setup until consent, so agreeing here runs it,
            // while refusing finishes every tracked Activity.
            privacyDialog.setCallback(agree -> {
                if (agree) {
                    BombApplication.app.initSdkAfterPrivacy();
                    VersionUpdateManager.getInstance().checkUpdate(this);
                } else {
                    BombApplication.finishAll();
                }
            });
            privacyDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // 先于 super 调用，此时当前 Activity 仍可取到
        GmeInitCommandIn.uninit();
        unregisterReceiver(receiver);
        customerServicePage.release();
        VersionUpdateManager.getInstance().destroy();
        super.onDestroy();
    }

    /**
     * 打开网页客服
     */
    public void openCustomerServiceWebView(String url) {
        customerServicePage.open(url);
    }

    @Override
    public void registerActivityDelegate(IActivityDelegate dele) {
        delegateList.add(dele);
    }

    @Override
    public void unRegisterActivityDelegate(IActivityDelegate dele) {
        delegateList.remove(dele);
    }

    /**
     * 申请权限：已全部授予时立即回调，否则弹出系统授权框，全部授予后回调
     */
    public static void request(AppActivity activity, String[] permissions, int requestCode, OnGrantedListener listener) {
        // A single missing permission sends the whole set to the system dialog. An empty array
        // counts as granted and calls back at once.
        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            listener.onGranted();
            return;
        }
        // Stored before the dialog opens; a second request with the same code replaces the earlier
        // listener.
        activity.grantedListeners.put(requestCode, listener);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request codes that the customer-service page owns stop here and reach neither the
        // listeners nor RequestPermissionCommandIn.
        if (customerServicePage.onRequestPermissionsResult(requestCode)) {
            return;
        }

        // Removed whatever the outcome, so a listener runs at most once; when any permission is
        // denied, it is dropped without a call.
        OnGrantedListener listener = grantedListeners.remove(requestCode);
        if (listener != null && isAllGranted(grantResults)) {
            listener.onGranted();
        }

        // Receives every result not taken by the customer-service page, even after a listener has
        // run.
        RequestPermissionCommandIn.onPermissionResult(requestCode, permissions, grantResults);
    }

    private static boolean isAllGranted(int[] grantResults) {
        // An empty result, which Android reports when the request is interrupted, counts as not
        // granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Delegates see every result first, including results that the customer-service page then
        // consumes.
        for (int i = 0; i < CollectionUtil.size(delegateList); i++) {
            delegateList.get(i).onActivityResult(requestCode, resultCode, data);
        }

        // 客服网页的选图结果，页面内已转交 Cocos2dxWebChromeClient
        if (customerServicePage.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        //结果转交给 QQ SDK
        QQSns.getInstance().tencent.onActivityResult(requestCode, resultCode, data);
        // This static QQ SDK entry point also gets every result the customer-service page did not
        // take, in addition to the instance call above.
        Tencent.onActivityResultData(requestCode, resultCode, data, QQSns.getInstance().QQUIListener);

        //特定请求码与结果码时由 QQ SDK 处理结果数据
        if (requestCode == 10100 && (resultCode == 10103 || resultCode == 10104 || resultCode == 11103)) {
            Tencent.handleResultData(data, QQSns.getInstance().QQUIListener);
        }
    }

    @Override
    public void onBackPressed() {
        // 客服页打开时先由它处理返回
        if (customerServicePage.onBackPressed()) {
            return;
        }
        // Reached only when no customer-service page is open.
        super.onBackPressed();
    }
}
