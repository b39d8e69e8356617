// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk;

public enum TIMLogLevel {
    DEBUG
}
