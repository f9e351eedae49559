/*
 * Starts entering a GME voice room and completes the command later, when onEnterRoomCallback
 * receives the SDK's enter-room result. A single static pendingCommand links the two: onCommand
 * stores itself there before calling EnterRoom, and the command is then finished by the callback,
 * by a 10-second timeout posted on the main looper, by an immediate non-zero return, or by a newer
 * command replacing it. The callback, the timeout and the immediate failure each clear the slot,
 * so the other paths find nothing to complete.
 */
package org.cocos2dx.javascript.jsb.commandin.gme;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.gme.TMG.ITMGContext;
import com.gme.TMG.ITMGType;

import java.nio.charset.StandardCharsets;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.JsbLogUtil;

/**
 * GME 进入房间命令
 */
public class GmeEnterRoomCommandIn extends BaseCommandIn {

    /**
     * Delay in milliseconds for postDelayed, so 10000 means 10 seconds.
     */
    private static final int ENTER_ROOM_TIMEOUT = 10000;
    /**
     * Shared by every instance; holds at most one command awaiting the enter-room result and is
     * compared by identity in the timeout.
     */
    private static GmeEnterRoomCommandIn pendingCommand = null;

    public String roomId;
    /**
     * The default 1 maps to FLUENCY through convertRoomType.
     */
    public int roomType = 1;
    public String openId;
    /**
     * The backend UserSig; sent to EnterRoom as the UTF-8 bytes of this string.
     */
    public String authBuffer;

    @Override
    public String getCommandName() {
        return "gmeEnterRoom";
    }

    @Override
    public void onCommand() {
        JsbLogUtil.i("GME", "=== GmeEnterRoomCommandIn START ===");
        JsbLogUtil.i("GME", "  roomId: " + roomId);
        JsbLogUtil.i("GME", "  openId: " + openId);
        JsbLogUtil.i("GME", "  roomType: " + roomType);

        Activity activity = BombApplication.getCurrentActivity();
        if (activity == null) {
            JsbLogUtil.e("GME", "GmeEnterRoomCommandIn failed - Activity is null");
            fail("Activity is null");
            return;
        }

        try {
            ITMGContext context = ITMGContext.GetInstance(activity);

            if (context == null) {
                JsbLogUtil.e("GME", "GmeEnterRoomCommandIn failed - GME not initialized");
                fail("GME not initialized");
                return;
            }

            // UserSig is provided by backend
            if (TextUtils.isEmpty(authBuffer) || authBuffer.trim().isEmpty()) {
                // Reached for null, "" and whitespace-only values such as "  ", because trim()
                // reduces the last to an empty string.
                JsbLogUtil.e("GME", "Missing backend UserSig");
                fail("Invalid or empty authBuffer");
                return;
            } else {
                byte[] authBytes = authBuffer.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                // 只保留一个等待中的命令，新命令会替换旧命令
                if (pendingCommand != null) {
                    // The replaced command is no longer pending, so neither the callback nor its
                    // own timeout would complete it; it is failed here.
                    JsbLogUtil.w("GME", "Another EnterRoom command is pending, will be replaced");
                    pendingCommand.fail("EnterRoom replaced by a newer command");
                }
                // Stored before EnterRoom is called so that a result delivered to
                // onEnterRoomCallback any time after the call finds this command.
                pendingCommand = this;

                // 启动超时检测
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Identity check: if the callback, an immediate failure or a newer command
                        // has already cleared or replaced the slot, the timer does nothing and
                        // this command is not failed a second time.
                        if (pendingCommand == GmeEnterRoomCommandIn.this) {
                            JsbLogUtil.e("GME", "GmeEnterRoomCommandIn timeout");
                            pendingCommand = null;
                            fail("EnterRoom timeout");
                        }
                    }
                }, ENTER_ROOM_TIMEOUT);

                // 将整数 roomType 转换为 ITMGType.ITMG_ROOM_TYPE 枚举
                ITMGType.ITMG_ROOM_TYPE enumType = convertRoomType(roomType);
                JsbLogUtil.i("GME", "roomType int value: " + roomType + ", enum: " + enumType);

                // A return of 0 is treated only as accepted; the command stays pending until the
                // callback or the timeout.
                int ret = context.EnterRoom(roomId, enumType, authBytes);
                JsbLogUtil.i("GME", "EnterRoom API returned: " + ret);

                if (ret != 0) {
                    // Clearing the slot first makes the already posted timeout a no-op.
                    pendingCommand = null;
                    String errorExplanation = getErrorExplanation(ret);
                    String errorMsg = "EnterRoom failed immediately: " + ret + " - " + errorExplanation;
                    JsbLogUtil.e("GME", errorMsg);
                    // Codes without an entry give an empty explanation, e.g. ret 9999 fails with
                    // "EnterRoom failed [9999]: ".
                    fail("EnterRoom failed [" + ret + "]: " + errorExplanation);
                } else {
                    JsbLogUtil.i("GME", "EnterRoom call successful, waiting for callback...");
                }
            }
        } catch (Exception e) {
            pendingCommand = null;
            JsbLogUtil.e("GME", "GmeEnterRoomCommandIn exception", e);
            fail(e.getMessage());
        }
    }

    /**
     * GME 进房结果回调
     */
    public static void onEnterRoomCallback(int result, String errorInfo) {
        JsbLogUtil.i("GME", "🎯 onEnterRoomCallback called - result: " + result + ", errorInfo: " + errorInfo);
        JsbLogUtil.i("GME", "  pendingCommand is: " + (pendingCommand != null ? "NOT NULL" : "NULL"));

        // Null when nothing is waiting, for instance after the timeout has already failed the
        // command, so a late result is only logged.
        if (pendingCommand != null) {
            if (result == 0) {
                // ✅ 成功时不输出 errorCode 和 errorInfo
                pendingCommand.addResult("result", "success");
                pendingCommand.addResult("roomId", pendingCommand.roomId);
                pendingCommand.success();
                // Runs only on the success path and after success(), fetching the context again
                // through the current activity.
                ITMGContext.GetInstance(BombApplication.getCurrentActivity()).GetAudioCtrl().TrackingVolume(0.5f);
                JsbLogUtil.i("GME", "✅ EnterRoom Command SUCCESS");
            } else {
                String errorExplanation = getErrorExplanation(result);
                String errorMsg = "EnterRoom failed [" + result + "]: " + errorInfo;
                // Unlike the immediate-failure path, the SDK's errorInfo comes first and the
                // explanation is appended in parentheses only for known codes: result 7006 with
                // errorInfo "x" gives "EnterRoom failed [7006]: x (" plus the 7006 text and ")".
                if (!errorExplanation.isEmpty()) {
                    errorMsg += " (" + errorExplanation + ")";
                }
                JsbLogUtil.e("GME", "❌ EnterRoom Command FAILED: " + errorMsg);
                pendingCommand.fail(errorMsg);
            }
            // Cleared after either outcome so a repeated callback and the pending timeout both
            // ignore this command.
            pendingCommand = null;
        } else {
            JsbLogUtil.w("GME", "onEnterRoomCallback called but pendingCommand is null!");
        }
    }

    /**
     * 错误码提示
     */
    private static String getErrorExplanation(int error) {
        // Maps SDK result codes to hint text; 0 and each listed code have a message, and any other
        // code returns an empty string, which the callback reads as no explanation.
        switch (error) {
            case 0:
                return "成功";
            case 1001:
                return "已经在进行某种操作，再次去做同样的操作。建议等待上一个操作完成后再进行下一个操作";
            case 1002:
                return "已经在进行某种操作，再次去做同类型的其他操作。请等待上一个操作完成后再进行下一个操作";
            case 1003:
                return "对象已经处于某种状态，再去做使得它进入这种状态的操作。如已经在房间中，再去做进入房间的操作";
            case 1004:
                return "调用SDK接口时，传入错误的参数";
            case 1005:
                return "进行某个操作，在规定的时间内还未返回操作结果（超时）。请确认网络是否正常";
            case 1006:
                return "调用SDK接口时，相应的功能还未支持";
            case 1007:
                return "SDK对外接口要求在主线程执行，但没有在主线程调用";
            case 1101:
                return "AVContext对象未处于CONTEXT_STATE_STARTED状态";
            case 1102:
                return "AVContext对象未处于CONTEXT_STATE_STOPPED状态";
            case 1201:
                return "未进房的状态下，去调用需要处于这个状态才允许调用的接口";
            case 1202:
                return "未退房的状态下，去调用需要处于这个状态才允许调用的接口";
            case 1301:
                return "设备不存在或者设备初始化未完成。请确认设备是否存在，确保在设备初始化成功后再去使用设备";
            case 10003:
                return "被剔除出实时语音房间";
            case 10004:
                return "进入实时语音房间失败，请联系GME开发者协助分析";
            case 10001:
                return "服务器出现未知错误。请检查: 1.进房参数(AppID/UIN/AuthBuffer)是否合法 2.控制台参数是否一致 3.控制台是否欠费 4.网络环境";
            case 10007:
                return "已经在房间内";
            case 7002:
                return "3D音效文件未加载成功";
            case 7003:
                return "使用3D音效功能，需要先调用InitSpatializer接口";
            case 7004:
                return "网络请求失败，一般由网络状态不稳定引起";
            case 7005:
                return "账号欠费导致失败，需要在腾讯云控制台上查看是否欠费";
            case 7006:
                return "鉴权失败。可能原因: 1.AppID不存在或错误 2.authBuffer鉴权错误 3.鉴权过期";
            case 7007:
                return "已经在其它房间，需要退房成功后再进行操作";
            case 7009:
                return "要进行某个操作的时候，没有权限，检查是否已经申请权限";
            case 7010:
                return "无法访问文件，检查文件是否存在，路径是否正确";
            case 7011:
                return "文件被损坏，请检查文件是否可用";
            case 7012:
                return "没有在控制台开通实时语音功能，请在控制台上开通";
            case 7013:
                return "用户主动取消此操作，例如没进房成功就进行退房操作";
            case 7014:
                return "库文件没有正常加载，请检查库文件是否缺失";
            case 7015:
                return "升级SDK时，没有升级所有的文件，导致某些模块不匹配。请全量升级SDK";
            default:
                return "";
        }
    }

    /**
     * 将整数 roomType 转换为 ITMG_ROOM_TYPE 枚举
     *
     * @param roomType 房间类型整数值 (1=FLUENCY, 2=STANDARD, 3=HIGHQUALITY)
     * @return ITMG_ROOM_TYPE 枚举值
     */
    private ITMGType.ITMG_ROOM_TYPE convertRoomType(int roomType) {
        // Any value outside 1 to 3, such as 0 or 5, logs a warning and falls back to FLUENCY, so
        // an unknown room type never fails the command by itself.
        switch (roomType) {
            case 1:
                return ITMGType.ITMG_ROOM_TYPE.ITMG_ROOM_TYPE_FLUENCY;
            case 2:
                return ITMGType.ITMG_ROOM_TYPE.ITMG_ROOM_TYPE_STANDARD;
            case 3:
                return ITMGType.ITMG_ROOM_TYPE.ITMG_ROOM_TYPE_HIGHQUALITY;
            default:
                JsbLogUtil.w("GME", "Unknown roomType value: " + roomType + ", defaulting to FLUENCY");
                return ITMGType.ITMG_ROOM_TYPE.ITMG_ROOM_TYPE_FLUENCY;
        }
    }

}
