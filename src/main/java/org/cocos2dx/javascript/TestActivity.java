/*
 * Offers a screen of buttons, most of which build a JSON bridge message by hand and pass it to
 * JavascriptMessageHandler.onRequest. Each message has a methodName, a callback tag and a params
 * object. btnCallJS and btnCallJSMock work in the other direction: one sends a message to the
 * script side through sendRequest2JS, and the other feeds a response into onResponse. The activity
 * also implements IActivityDelegateOwner, so other components can register into delegateList and
 * receive onActivityResult before the QQ SDK does. A NetStatusReceiver is registered for
 * connectivity broadcasts in onCreate and unregistered in onDestroy, and system properties can
 * swap the upload URL and media hosts used in the messages.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.tauth.Tencent;
import com.talvavia.bombcat.R;
import com.talvavia.network.base.ApiHelper;
import com.talvavia.network.beans.BaseResponse;
import com.talvavia.network.errorhandler.ResponseThrowable;
import com.talvavia.network.observer.BaseObserver;
import com.talvavia.network.utils.LogUtil;

import io.reactivex.disposables.Disposable;

import java.util.LinkedList;
import java.util.List;

import org.cocos2dx.javascript.base.IActivityDelegate;
import org.cocos2dx.javascript.base.IActivityDelegateOwner;
import org.cocos2dx.javascript.base.UserInfoProvider;
import org.cocos2dx.javascript.jsb.JavascriptMessageHandler;
import org.cocos2dx.javascript.jsb.bean.UserInfo;
import org.cocos2dx.javascript.jsb.commandin.login.qq.QQSns;
import org.cocos2dx.javascript.jsb.commandin.upload.QiniuToken;
import org.cocos2dx.javascript.jsb.commandout.netchange.NetChangeCommandOut;
import org.cocos2dx.javascript.jsb.core.out.JSRequest;
import org.cocos2dx.javascript.jsb.core.out.JSRequestCallback;
import org.cocos2dx.javascript.network.BCNetWorkApi;
import org.cocos2dx.javascript.network.NetStatusReceiver;
import org.cocos2dx.javascript.util.CollectionUtil;
import org.cocos2dx.javascript.util.ThreadUtil;
import org.cocos2dx.javascript.util.ToastUtil;
import org.json.JSONObject;

/**
 * Holds the registered activity delegates and one connectivity receiver, whose lifetime is tied to
 * onCreate and onDestroy.
 */
public class TestActivity extends AppCompatActivity implements IActivityDelegateOwner {
    //activity 生命周期代理接口
    private List<IActivityDelegate> delegateList = new LinkedList<>();
    //网络监听
    private NetStatusReceiver receiver = new NetStatusReceiver();

    /**
     * Three-level cascade source with two provinces, each with two cities, each with two
     * districts; leaf entries carry a null child, which marks the bottom level. It is spliced raw
     * into the cascadePicker messages, so it must stay valid JSON.
     */
    String cascadeData = "[\n" +
            "   {\n" +
            "     \"value\":\"湖北省\",\n" +
            "     \"child\":[\n" +
            "        {\n" +
            "         \"value\":\"武汉市\",\n" +
            "         \"child\":[\n" +
            "              {\n" +
            "                 \"value\":\"武昌区\",\n" +
            "                 \"child\":null\n" +
            "              },\n" +
            "              {\n" +
            "                 \"value\":\"高新区\",\n" +
            "                 \"child\":null\n" +
            "              }\n" +
            "         ]\n" +
            "       },\n" +
            "       {\n" +
            "         \"value\":\"鄂州市\",\n" +
            "         \"child\":[\n" +
            "              {\n" +
            "                 \"value\":\"鄂州1区\",\n" +
            "                 \"child\":null\n" +
            "              },\n" +
            "              {\n" +
            "                 \"value\":\"鄂州2区\",\n" +
            "                 \"child\":null\n" +
            "              }\n" +
            "         ]\n" +
            "       }\n" +
            "\n" +
            "     ]\n" +
            "   },\n" +
            "   {\n" +
            "     \"value\":\"湖南省\",\n" +
            "     \"child\":[\n" +
            "        {\n" +
            "         \"value\":\"长沙市\",\n" +
            "         \"child\":[\n" +
            "              {\n" +
            "                 \"value\":\"长沙A区\",\n" +
            "                 \"child\":null\n" +
            "              },\n" +
            "              {\n" +
            "                 \"value\":\"长沙B区\",\n" +
            "                 \"child\":null\n" +
            "              }\n" +
            "         ]\n" +
            "       },\n" +
            "        {\n" +
            "         \"value\":\"岳阳市\",\n" +
            "         \"child\":[\n" +
            "              {\n" +
            "                 \"value\":\"岳阳A区\",\n" +
            "                 \"child\":null\n" +
            "              },\n" +
            "              {\n" +
            "                 \"value\":\"岳阳B区\",\n" +
            "                 \"child\":null\n" +
            "              }\n" +
            "         ]\n" +
            "       }\n" +
            "\n" +
            "     ]\n" +
            "   }\n" +
            " \n" +
            " ]";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before any button handler can run, since the handlers are named
        // here and bound from that layout.
        setContentView(R.layout.test_activity);

        //网络变化监听
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The same receiver instance is passed to unregisterReceiver in onDestroy; unregistering
        // an instance that was never registered throws IllegalArgumentException, so these two
        // calls must stay paired.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops connectivity callbacks after the activity goes away; without it the system reports
        // a leaked receiver for this activity.
        unregisterReceiver(receiver);
    }

    @Override
    public void registerActivityDelegate(IActivityDelegate dele) {
        // LinkedList allows duplicates, so registering the same delegate twice makes it receive
        // each result twice.
        delegateList.add(dele);
    }

    @Override
    public void unRegisterActivityDelegate(IActivityDelegate dele) {
        // Removes only the first matching entry, so a delegate registered twice needs two
        // unregister calls.
        delegateList.remove(dele);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result reaches every delegate in registration order, whatever the request code,
        // before the QQ SDK sees it. The size is re-read on each pass, and get(i) walks the linked
        // list from its start each time.
        for (int i = 0; i < CollectionUtil.size(delegateList); i++) {
            delegateList.get(i).onActivityResult(requestCode, resultCode, data);
        }

        //结果转交给 QQ SDK
        QQSns.getInstance().tencent.onActivityResult(requestCode, resultCode, data);
        // The QQ SDK always gets the result in two ways: first through its client instance, then
        // through the static handler with the shared QQUIListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, QQSns.getInstance().QQUIListener);

        //特定请求码与结果码时由 QQ SDK 处理结果数据
        if (requestCode == 10100 && (resultCode == 10103 || resultCode == 10104 || resultCode == 11103)) {
            // Only this request code together with one of these three result codes also goes
            // through handleResultData, so other results are not parsed a third time.
            Tencent.handleResultData(data, QQSns.getInstance().QQUIListener);
        }
    }

    public void openGame(View v) {
        Intent intent = new Intent(this, AppActivity.class);
        // Opens AppActivity as a new screen.
        this.startActivity(intent);
        // Finishing removes this screen from the back stack, so pressing back from the game does
        // not return here.
        this.finish();
    }

    public void btnShareBmp(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"snapshotShare\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\": {\"qrCodeLink\":\"http://www.2345.coom\"}\n" +
                "}");
    }

    /**
     * Identical to btnWxPay apart from params.type, which is 1 here and 2 there; goodsId and token
     * are the same in both.
     */
    public void btnAliPay(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"pay\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":{\"type\":1,\"goodsId\":1001,\"token\":\"YOUR_TOKEN_HERE\"}\n" +
                "}");
    }

    public void btnWxPay(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"pay\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":{\"type\":2,\"goodsId\":1001,\"token\":\"YOUR_TOKEN_HERE\"}\n" +
                "}");
    }

    public void btnShowLoginView(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"login\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":  {}\n" +
                "}");
    }

    public void btnSafeArea(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"safeArea\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":  {}\n" +
                "}");
    }

    public void btnVibrateLong(View v)  {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"longVibrate\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":  {}\n" +
                "}");
    }

    public void btnVibrateShort(View v)  {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"shortVibrate\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":  {}\n" +
                "}");
    }

    /**
     * Asks for a 200 by 200 result with crop enabled; btnPicSelectNoCrop sends the same size with
     * crop set to false.
     */
    public void btnPicSelect(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"picSelect\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":  {\"crop\":true,\"width\":200,\"height\":200}\n" +
                "}");
    }

    public void btnPicSelectNoCrop(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"picSelect\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":  {\"crop\":false,\"width\":200,\"height\":200}\n" +
                "}");
    }

    public void btnUploadFile(View v) {
        // First fetches an upload token over the network. The uploadFile message is built only on
        // success, so no upload request is sent when the token call fails.
        ApiHelper.request(BCNetWorkApi.getAccountService().getUploadToken("null"), new BaseObserver<BaseResponse<QiniuToken>>() {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);

            }

            @Override
            public void onSuccess(BaseResponse<QiniuToken> qiniuToken) {
                // The target URL comes from the bombcat.uploadUrl system property, or the built-in
                // default when the property is unset. The file is clip_temp_image.jpg under the
                // app cache directory, and the token is placed unescaped in formData, so it must
                // contain no quote or backslash.
                JavascriptMessageHandler.onRequest("{\n" +
                        "\"methodName\": \"uploadFile\",\n" +
                        "\"callback\": \"1\",\n" +
                        "\"params\":{\"url\":\"" + System.getProperty("bombcat.uploadUrl", "https://upload.qiniup.com") + "\",\"filePath\":\"" + getCacheDir() + "/clip_temp_image.jpg\",\"formData\":{\"token\":\""+qiniuToken.data.token+"\"}"+"}\n" +
                        "}");
            }

            @Override
            public void onFailure(ResponseThrowable e) {
                // On failure the error message is only shown as a toast; nothing is sent over the
                // bridge.
                ToastUtil.show(e.getMessage());
            }
        });

    }

    public void btnBindPhone(View v) {
        // Expects UserInfoProvider to hold a UserInfo. A null value throws NullPointerException
        // when token is read, and any other type throws ClassCastException before the message is
        // built.
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"bindPhone\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":  {\"token\":\""+ ((UserInfo) UserInfoProvider.getInst().get()).token+ "\"}\n" +
                "}");
    }

    public void btnNetStatus(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"networkStatus\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":{}\n" +
                "}");
    }

    public void btnCallJS(View v) {
        // Builds an outgoing network-change message with status 1, then attaches a callback that
        // logs the returned JSON object and shows it as a toast.
        NetChangeCommandOut out = new NetChangeCommandOut();
        out.status = 1;
        JSRequest request = new JSRequest();
        request.jsMessage = out.buildMsg();
        request.callback = new JSRequestCallback() {
            @Override
            public void onCallback(JSONObject jsonObject) {
                LogUtil.e("sendMessage", "主动调用JS后，js返回内容 = " + jsonObject.toString());
                ToastUtil.show("主动调用JS后，js返回内容 = " + jsonObject.toString());
            }
        };
        // Goes in the native-to-script direction, unlike the onRequest calls; the reply, if any,
        // arrives through the callback set above.
        JavascriptMessageHandler.sendRequest2JS(request);
    }

    public void btnCallJSMock(View v) {
        // Injects a networkStatusChanged response directly into onResponse under the fixed
        // callback tag callback123456789, without first sending anything to the script side.
        JavascriptMessageHandler.onResponse("{\n" +
                "\"methodName\": \"networkStatusChanged\",\n" +
                "\"callback\": \"callback123456789\",\n" +
                "\"params\": {\"status\":1}\n" +
                "}");
    }

    public void btnDatePick(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"datePicker\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":  {}\n" +
                "}");
    }

    public void btnTimePick(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"timePicker\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":  {}\n" +
                "}");
    }

    public void btnCityPick(View v) {
        // Passes a default province and city as plain text names in params.
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"cityPicker\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\": {\"defaultProvince\":\"广东\",\"defaultCity\":\"广州\"}\n" +
                "}");
    }

    public void btnCascadePick1(View v) {
        // All three cascade buttons send the same data and defaultSelectedIndex of [1,1,1] and
        // differ only in params.type, which is "1", "2" or "3". With two entries at each level, 1
        // is the last valid position if indices start at 0.
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"cascadePicker\",\n" +
                "\"callback\": \"回调的标志，必须设置\",\n" +
                "\"params\":  {\"type\":\"1\",\"defaultSelectedIndex\":[1,1,1], \"data\":" + cascadeData + "}\n" +
                "}");
    }

    public void btnCascadePick2(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"cascadePicker\",\n" +
                "\"callback\": \"回调的标志，必须设置\",\n" +
                "\"params\":  {\"type\":\"2\",\"defaultSelectedIndex\":[1,1,1], \"data\":" + cascadeData + "}\n" +
                "}");
    }

    public void btnCascadePick3(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"cascadePicker\",\n" +
                "\"callback\": \"回调的标志，必须设置\",\n" +
                "\"params\":  {\"type\":\"3\",\"defaultSelectedIndex\":[1,1,1], \"data\":" + cascadeData + "}\n" +
                "}");
    }

    /**
     * 调试用的文件地址；设置了 bombcat.mediaHost 时把协议与主机换成它（如服务器替身的文件地址）
     */
    private static String mediaUrl(String url) {
        // When the bombcat.mediaHost property is unset, the URL is returned unchanged.
        String host = System.getProperty("bombcat.mediaHost");
        return host == null ? url : url.replaceFirst("^https?://[^/]+", host);
    }

    public void btnInvite(View v) {
        // The thumbnail URL goes through mediaUrl; the web page URL does not, so it keeps its host
        // even when bombcat.mediaHost is set.
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"inviteWechatFriend\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":{\"webpageUrl\":\"https://www.2345.com\",\"userName\":\"YOUR_MINI_PROGRAM_ID\",\"title\":\"测试的标题\",\"thumbUrl\":\"" + mediaUrl("https://bkimg.cdn.bcebos.com/pic/83025aafa40f4bfbfbede27a93066ff0f736afc3b2ce?x-bce-process=image/watermark,image_d2F0ZXIvYmFpa2UyNzI=,g_7,xp_5,yp_5") + "\"}\n" +
                "}");
    }

    public void btnVideoGift(View v) {
        // Both the animation URL and the audio URL pass through mediaUrl, so one property
        // redirects both; btnSvgaGift sends the same shape with type 4 instead of 5.
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"playAnimation\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":{\"type\":5,\"url\":\"" + mediaUrl("http://media.example/o_1eg2obteij57hf8cbj1otgd3e16.mp4") + "\",\"audioUrl\":\"" + mediaUrl("https://audio.example/hong.mp3") + "\"}\n" +
                "}");
    }

    public void btnSvgaGift(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"playAnimation\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":{\"type\":4,\"url\":\"" + mediaUrl("https://gift.example/FqbZEs9HXI_gIXpE7kknsO4TrXSE") + "\",\"audioUrl\":\"" + mediaUrl("https://audio.example/haitanpaidui.mp3") + "\"}\n" +
                "}");
    }

    public void btnStatGlobal(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"setSuperProperties\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":{\"gameVersion\":\"1.4.1\"}\n" +
                "}");
    }

    public void btnStatUserSet(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"userSet\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":{\"uid\":\"100298\",\"properties\":{\"key1\":\"value1\",\"key2\":\"value2\"}}\n" +
                "}");
    }

    public void btnSendEvent(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"trackEvent\",\n" +
                "\"callback\": \"1\",\n" +
                "\"params\":{\"event\":\"login123test\",\"properties\":{\"key1\":\"value1\",\"key2\":\"value2\"}}\n" +
                "}");
    }

    public void btnPreDownload(View v) {
        // Uses callback tag 1234 and sends a list of two URLs, both rewritten through mediaUrl, so
        // they share one host override with btnVideoGift and btnSvgaGift.
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"preDownload\",\n" +
                "\"callback\": \"1234\",\n" +
                "\"params\":{\"type\":\"1\",\"urlList\":[\"" + mediaUrl("http://media.example/o_1eg2obteij57hf8cbj1otgd3e16.mp4") + "\",\"" + mediaUrl("https://audio.example/haitanpaidui.mp3") + "\"]}\n" +
                "}");
    }

    /**
     * 添加启动背景图，随后请求隐藏启动背景
     */
    public void btnHideBg(View view) {
        // The image is added to the window decor view rather than to the content layout, so it
        // covers the whole window, including the layout set in onCreate.
        ViewGroup content = (ViewGroup) getWindow().getDecorView();
        ImageView splashBgImage = new ImageView(this);
        // Gives the overlay the R.id.splash_bg_image_view id. Each click adds another image with
        // the same id, and this method never removes any of them.
        splashBgImage.setId(R.id.splash_bg_image_view);
        splashBgImage.setImageResource(R.mipmap.window_bg);
        content.addView(splashBgImage, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 3秒后关闭
        ThreadUtil.postDelay(new Runnable() {
            @Override
            public void run() {
                // Runs 3000 ms after the click, so the overlay stays visible for about three
                // seconds before hideLaunchBg is sent.
                JavascriptMessageHandler.onRequest("{\n" +
                        "\"methodName\": \"hideLaunchBg\",\n" +
                        "\"callback\": \"1234\",\n" +
                        "\"params\":{}}");
            }
        }, 3000);
    }

    public void btnCheckApp(View v) {
        // Sends two app types in one message as the list [1,2].
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"isAppInstalled\",\n" +
                "\"callback\": \"1234\",\n" +
                "\"params\":{\"types\":[1,2]}}");
    }

    public void btnHostChange(View v) {
        // Sends the host type as the string release.
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"hostTypeChange\",\n" +
                "\"callback\": \"1234\",\n" +
                "\"params\":{\"hostType\":\"release\"}}");
    }

    public void btnGetAppInfo(View v) {
        JavascriptMessageHandler.onRequest("{\n" +
                "\"methodName\": \"getAppInfo\",\n" +
                "\"callback\": \"1234\",\n" +
                "\"params\":{}}");
    }
}
