// Test/start stand-in for the app's chat server (stubs/server): webservice/chat/ChatApi endpoint.
package com.bralevex.server;

import com.bralevex.server.Model.User;

import static com.bralevex.server.StubServer.CHAT;

/** POST v1/chat/user on the chat server: imports the session user into chat and returns its ChatUser. */
final class ChatEndpoints {
    private ChatEndpoints() {}

    static void register(StubServer s) {
        s.post(CHAT + "v1/chat/user", r -> {
            User u = r.user();
            if (!u.chatImported) {
                u.chatImported = true;
                u.chatUpdateTime = System.currentTimeMillis();
            }
            return StubServer.map("uid", u.uid(), "usersig", r.state.userSig(u),
                    "update_time", u.chatUpdateTime, "imported", true);
        });
    }
}
