// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk.ext.group;

import com.tencent.imsdk.TIMUserConfig;

/**
 * Group settings on top of a user config. The stand-in has no groups, so these are accepted and
 * not used.
 */
public class TIMUserConfigGroupExt extends TIMUserConfig {

    public TIMUserConfigGroupExt(TIMUserConfig config) {
        super(config);
    }

    public TIMUserConfigGroupExt enableGroupStorage(boolean enable) {
        return this;
    }

    public TIMUserConfigGroupExt setGroupAssistantListener(TIMGroupAssistantListener listener) {
        return this;
    }
}
