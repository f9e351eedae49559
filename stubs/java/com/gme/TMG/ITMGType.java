// 替身（stand-in）：腾讯 GME 语音 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.gme.TMG;

/**
 * GME 的事件类型与房间类型。
 */
public class ITMGType {

    /**
     * 通过 ITMGContext.ITMGDelegate.OnEvent 送达的事件类型
     */
    public enum ITMG_MAIN_EVENT_TYPE {
        ITMG_MAIN_EVENT_TYPE_ENTER_ROOM,
        ITMG_MAIN_EVENT_TYPE_EXIT_ROOM,
        ITMG_MAIN_EVENT_TYPE_USER_UPDATE,
        ITMG_MAIN_EVENT_TYPE_USER_VOLUMES,
    }

    /**
     * 房间音质类型
     */
    public enum ITMG_ROOM_TYPE {
        ITMG_ROOM_TYPE_FLUENCY,
        ITMG_ROOM_TYPE_STANDARD,
        ITMG_ROOM_TYPE_HIGHQUALITY,
    }
}
