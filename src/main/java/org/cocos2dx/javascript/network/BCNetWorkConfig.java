/*
 * Reports GlobalConfig.host, read on every call, so later changes to it take effect.
 */
package org.cocos2dx.javascript.network;

import com.talvavia.network.base.INetWorkConfig;

import org.cocos2dx.javascript.GlobalConfig;

public class BCNetWorkConfig implements INetWorkConfig {

    @Override
    public Host host() {
        return GlobalConfig.host;
    }
}
