// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk;

/**
 * Kinds of group tips. The stand-in has no groups, so none is ever reported.
 */
public enum TIMGroupTipsType {
}
