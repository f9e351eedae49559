// 替身（stand-in）：腾讯 GME 语音 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.gme.TMG;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GME 上下文（进程内单例）。
 * 不连任何服务器：Init / EnterRoom / ExitRoom 只改本地状态，并把结果事件排进队列，
 * 由 Poll() 在调用线程上交给 SetTMGDelegate 设置的回调。
 * 事件 Intent 的 extras：进房/退房为 "result"(int)、"error_info"(String)；
 * 用户进出为 "event_id"(int，1 进房，2 退房)、"user_list"(String[])；音量为 openId → 音量(int)。
 */
public class ITMGContext {

    private static final String TAG = "ITMGContext";

    // 错误码（与调用方错误码说明表一致）
    public static final int AV_OK = 0;
    public static final int AV_ERR_HAS_IN_THE_STATE = 1003;
    public static final int AV_ERR_INVALID_ARGUMENT = 1004;
    public static final int AV_ERR_CONTEXT_NOT_START = 1101;
    public static final int AV_ERR_ROOM_NOT_EXIST = 1201;

    /**
     * 事件回调
     */
    public static abstract class ITMGDelegate {
        public abstract void OnEvent(ITMGType.ITMG_MAIN_EVENT_TYPE type, Intent data);
    }

    private static ITMGContext sInstance;

    private final ITMGAudioCtrl audioCtrl = new ITMGAudioCtrl(this);
    private final List<ITMGType.ITMG_MAIN_EVENT_TYPE> pendingTypes = new ArrayList<>();
    private final List<Intent> pendingData = new ArrayList<>();
    private ITMGDelegate delegate;
    private String appId;
    private String openId;
    private volatile boolean initialized;
    private String roomId;

    private ITMGContext() {
    }

    public static synchronized ITMGContext GetInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ITMGContext();
        }
        return sInstance;
    }

    public void SetTMGDelegate(ITMGDelegate delegate) {
        this.delegate = delegate;
    }

    public synchronized int Init(String appId, String openId) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(openId)) {
            return AV_ERR_INVALID_ARGUMENT;
        }
        if (initialized) {
            return AV_ERR_HAS_IN_THE_STATE;
        }
        this.appId = appId;
        this.openId = openId;
        initialized = true;
        Log.i(TAG, "Init appId=" + appId + ", openId=" + openId);
        return AV_OK;
    }

    public synchronized int Uninit() {
        initialized = false;
        roomId = null;
        appId = null;
        openId = null;
        pendingTypes.clear();
        pendingData.clear();
        audioCtrl.reset();
        return AV_OK;
    }

    public ITMGAudioCtrl GetAudioCtrl() {
        return audioCtrl;
    }

    /**
     * 进房：立即返回 0，进房结果在下一次 Poll() 时以 ENTER_ROOM 事件送达
     */
    public synchronized int EnterRoom(String roomId, ITMGType.ITMG_ROOM_TYPE roomType, byte[] authBuffer) {
        if (!initialized) {
            return AV_ERR_CONTEXT_NOT_START;
        }
        // Only checks that authBuffer is present and non-empty and ignores roomType. Real GME
        // checks the auth buffer with its server and can report a failed ENTER_ROOM event, whereas
        // this stub always queues success.
        if (TextUtils.isEmpty(roomId) || authBuffer == null || authBuffer.length == 0) {
            return AV_ERR_INVALID_ARGUMENT;
        }
        if (this.roomId != null) {
            return AV_ERR_HAS_IN_THE_STATE;
        }
        this.roomId = roomId;
        Log.i(TAG, "EnterRoom " + roomId + " " + roomType + " as " + openId);
        queueResult(ITMGType.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ENTER_ROOM, AV_OK, "");
        return AV_OK;
    }

    /**
     * 退房：结果在下一次 Poll() 时以 EXIT_ROOM 事件送达（未在房间内时 result 为 1201）
     */
    public synchronized int ExitRoom() {
        int result = roomId != null ? AV_OK : AV_ERR_ROOM_NOT_EXIST;
        roomId = null;
        queueResult(ITMGType.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_EXIT_ROOM, result,
                result == AV_OK ? "" : "not in room");
        return result;
    }

    /**
     * 把排队的事件交给回调（在调用线程上执行）；没有回调时事件被丢弃
     */
    public void Poll() {
        List<ITMGType.ITMG_MAIN_EVENT_TYPE> types;
        List<Intent> data;
        ITMGDelegate target;
        synchronized (this) {
            if (pendingTypes.isEmpty()) {
                return;
            }
            types = new ArrayList<>(pendingTypes);
            data = new ArrayList<>(pendingData);
            pendingTypes.clear();
            pendingData.clear();
            target = delegate;
        }
        if (target == null) {
            return;
        }
        for (int i = 0; i < types.size(); i++) {
            target.OnEvent(types.get(i), data.get(i));
        }
    }

    /**
     * 替身专用（模拟远端）：远端用户进房（eventId 1）或退房（eventId 2），下一次 Poll() 时送达 USER_UPDATE。
     * 未在房间内时返回 1201，不排队。
     */
    public synchronized int SimulateUserUpdate(int eventId, String... openIds) {
        if (roomId == null) {
            return AV_ERR_ROOM_NOT_EXIST;
        }
        Intent intent = new Intent();
        intent.putExtra("event_id", eventId);
        intent.putExtra("user_list", openIds);
        queue(ITMGType.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_USER_UPDATE, intent);
        return AV_OK;
    }

    /**
     * 替身专用（模拟远端）：远端用户的说话音量（openId → 音量），下一次 Poll() 时送达 USER_VOLUMES。
     * 在黑名单里的用户听不到，音量记为 0。未在房间内时返回 1201，不排队。
     */
    public synchronized int SimulateUserVolumes(Map<String, Integer> volumes) {
        if (roomId == null) {
            return AV_ERR_ROOM_NOT_EXIST;
        }
        Intent intent = new Intent();
        for (Map.Entry<String, Integer> entry : volumes.entrySet()) {
            intent.putExtra(entry.getKey(), audioCtrl.isBlocked(entry.getKey()) ? 0 : entry.getValue());
        }
        queue(ITMGType.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_USER_VOLUMES, intent);
        return AV_OK;
    }

    boolean isInitialized() {
        return initialized;
    }

    private void queueResult(ITMGType.ITMG_MAIN_EVENT_TYPE type, int result, String errorInfo) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("error_info", errorInfo);
        queue(type, intent);
    }

    private void queue(ITMGType.ITMG_MAIN_EVENT_TYPE type, Intent data) {
        pendingTypes.add(type);
        pendingData.add(data);
    }
}
