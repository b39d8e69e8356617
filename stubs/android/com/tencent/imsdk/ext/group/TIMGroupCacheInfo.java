// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk.ext.group;

/**
 * A group the user is in. The stand-in has no groups, so none is ever reported.
 */
public class TIMGroupCacheInfo {
    private TIMGroupDetailInfo groupInfo;

    TIMGroupCacheInfo() {
    }

    public TIMGroupDetailInfo getGroupInfo() {
        return groupInfo;
    }
}
