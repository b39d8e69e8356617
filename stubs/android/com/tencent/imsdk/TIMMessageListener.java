// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    /** New messages for the logged-in user, on the main thread. */
    boolean onNewMessages(List<TIMMessage> messages);
}
