// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk.ext.sns;

import com.tencent.imsdk.TIMUserConfig;

/**
 * Friendship settings on top of a user config. The stand-in has no friend lists, so these are
 * accepted and not used.
 */
public class TIMUserConfigSnsExt extends TIMUserConfig {

    public TIMUserConfigSnsExt(TIMUserConfig config) {
        super(config);
    }

    public TIMUserConfigSnsExt enableFriendshipStorage(boolean enable) {
        return this;
    }

    public TIMUserConfigSnsExt setFriendshipProxyListener(TIMFriendshipProxyListener listener) {
        return this;
    }
}
