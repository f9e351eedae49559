// 替身（stand-in）：网易易盾 MobSec 安全 SDK 的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.netease.mobsec;

/**
 * 采集配置（替身不采集任何信息，只保存开关）
 */
public class WatchManConf {
    private boolean collectApk = true;
    private boolean collectSensor = true;

    public void setCollectApk(boolean collectApk) {
        this.collectApk = collectApk;
    }

    public void setCollectSensor(boolean collectSensor) {
        this.collectSensor = collectSensor;
    }
}
