/*
 * Sets up TalkingData analytics and reports this device's ids to the account service. init must
 * run first, because it sets the static isInit flag and onLogin and bindRoas return at once while
 * that flag is false. onLogin registers a positive uid with the SDK and then calls bindRoas.
 * bindRoas compares the TalkingData device id with the one cached in KVProvider. Only when they
 * differ does it send the UTDevice utdid and the TalkingData id to bindRoasInfo, and it writes the
 * cache inside the map step once a response arrives.
 */
package org.cocos2dx.javascript.stat;

import android.app.Application;

import com.tendcloud.tenddata.TalkingDataSDK;
import com.ut.device.UTDevice;
import com.talvavia.network.base.ApiHelper;
import com.talvavia.network.beans.BaseResponse;
import com.talvavia.network.errorhandler.ResponseThrowable;
import com.talvavia.network.observer.BaseObserver;
import com.talvavia.network.utils.LogUtil;

import io.reactivex.functions.Function;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.base.KVProvider;
import org.cocos2dx.javascript.network.BCNetWorkApi;
import org.cocos2dx.javascript.util.GsonUtil;
import org.cocos2dx.javascript.util.PkgUtil;
import org.cocos2dx.javascript.util.StringUtil;

public class TdInst {

    /**
     * Set only by init and never cleared here, so it gates both onLogin and bindRoas for the rest
     * of the process.
     */
    private static boolean isInit;

    private static final String APP_ID = "YOUR_TALKINGDATA_APP_ID";

    public static void init(Application application) {
        isInit = true;
        // 关闭 verbose 日志
        TalkingDataSDK.setVerboseLogDisable();
        TalkingDataSDK.setConfigurationDisable(8);
        // The channel comes from the manifest CHANNEL meta-data through PkgUtil.getChannel, which
        // returns null when that entry is absent or empty.
        TalkingDataSDK.init(application, APP_ID, PkgUtil.getChannel(application), "");
    }

    public static void onLogin(long uid) {
        if (!isInit) {
            return;
        }
        // A uid of zero or below skips the SDK login but still falls through to bindRoas.
        if (uid > 0) {
            TalkingDataSDK.onLogin(String.valueOf(uid), null);
        }
        bindRoas();
    }

    public static void bindRoas() {
        if (!isInit) {
            return;
        }
        // 阿里 id
        String deviceId = UTDevice.getUtdid(BombApplication.app);
        // 缓存的 id
        String key = KVProvider.KEY_TD_ID;
        String cacheId = KVProvider.getInst().getV(key);
        String tdId = TalkingDataSDK.getDeviceId(BombApplication.app);
        // The request goes out only when the cached id differs from the current TalkingData id, so
        // repeated logins with an unchanged id make no network call.
        if (!StringUtil.equals(cacheId, tdId)) {
            ApiHelper.request(BCNetWorkApi.getAccountService().bindRoasInfo(deviceId, tdId).map(new Function<BaseResponse<Void>, BaseResponse<Void>>() {
                @Override
                public BaseResponse<Void> apply(BaseResponse<Void> voidBaseResponse) throws Exception {
                    LogUtil.e("-", GsonUtil.toJsonString(voidBaseResponse));
                    // The cache is updated only here, after a response has passed through map. A
                    // request that errors never reaches this step, so the next bindRoas call sends
                    // it again.
                    KVProvider.getInst().putV(key, tdId);
                    KVProvider.getInst().save();
                    return voidBaseResponse;
                }
            }), new BaseObserver<BaseResponse<Void>>() {
                @Override
                public void onSuccess(BaseResponse<Void> voidBaseResponse) {

                }

                @Override
                public void onFailure(ResponseThrowable throwable) {

                }
            });
        }

    }

}
