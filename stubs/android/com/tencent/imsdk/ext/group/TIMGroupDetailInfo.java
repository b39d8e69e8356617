// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk.ext.group;

public class TIMGroupDetailInfo {
    private String groupId;

    TIMGroupDetailInfo() {
    }

    public String getGroupId() {
        return groupId;
    }
}
