/*
 * Tells the network layer which host environment is active: release or debug.
 */
package com.talvavia.network.base;

public interface INetWorkConfig {

    public enum Host {
        RELEASE,
        DEBUG
    }

    public Host host();


}
