/*
 * Wraps the WatchMan SDK: initSDK starts it with APK and sensor collection turned off and only
 * logs the init result, while getToken fetches a token asynchronously and hands it to a
 * GetMobSecTokenCallBack.
 */
package org.cocos2dx.javascript.mob;

import android.content.Context;
import android.util.Log;

import com.netease.mobsec.GetTokenCallback;
import com.netease.mobsec.InitCallback;
import com.netease.mobsec.WatchMan;
import com.netease.mobsec.WatchManConf;

public class MobSecUtil {
    private static final String TAG = "MobSecUtil";

    public static void initSDK(Context context) {
        WatchManConf conf = new WatchManConf();
        conf.setCollectApk(false);
        conf.setCollectSensor(false);

        WatchMan.init(context, "YOUR_MOBSEC_PRODUCT_ID", conf, new InitCallback() {
            @Override
            public void onResult(int code, String msg) {
                Log.d(TAG, "initSDK Complete! code=" + code + ", msg=" + msg);
            }
        });
    }

    public static void getToken(GetMobSecTokenCallBack callBack) {
        WatchMan.getTokenAsync(3000, new GetTokenCallback() {
            @Override
            public void onResult(int code, String msg, String token) {
                Log.d(TAG, "getToken Complete! code=" + code + ", msg=" + msg);
                // Runs for every result code, and code and msg are only logged, so the callback
                // has nothing but the token to tell the outcome by.
                callBack.getTokenComplete(token);
            }
        });
    }

    public interface GetMobSecTokenCallBack {
        void getTokenComplete(String token);
    }
}
