// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk;

/**
 * Listeners for the logged-in user's session.
 */
public class TIMUserConfig {
    private TIMUserStatusListener userStatusListener;
    private TIMConnListener connectionListener;
    private TIMGroupEventListener groupEventListener;
    private TIMRefreshListener refreshListener;

    public TIMUserConfig() {
    }

    /** For the extensions: a config with the listeners of config. */
    protected TIMUserConfig(TIMUserConfig config) {
        userStatusListener = config.userStatusListener;
        connectionListener = config.connectionListener;
        groupEventListener = config.groupEventListener;
        refreshListener = config.refreshListener;
    }

    public TIMUserConfig setUserStatusListener(TIMUserStatusListener userStatusListener) {
        this.userStatusListener = userStatusListener;
        return this;
    }

    public TIMUserConfig setConnectionListener(TIMConnListener connectionListener) {
        this.connectionListener = connectionListener;
        return this;
    }

    public TIMUserConfig setGroupEventListener(TIMGroupEventListener groupEventListener) {
        this.groupEventListener = groupEventListener;
        return this;
    }

    public TIMUserConfig setRefreshListener(TIMRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
        return this;
    }

    TIMConnListener getConnectionListener() {
        return connectionListener;
    }

    TIMUserStatusListener getUserStatusListener() {
        return userStatusListener;
    }
}
