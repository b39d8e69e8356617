// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk;

/**
 * A group event. The stand-in has no groups, so none is ever reported.
 */
public class TIMGroupTipsElem {
    private String groupName;
    private TIMGroupTipsType tipsType;

    TIMGroupTipsElem() {
    }

    public String getGroupName() {
        return groupName;
    }

    public TIMGroupTipsType getTipsType() {
        return tipsType;
    }
}
