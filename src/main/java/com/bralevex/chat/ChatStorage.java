/*
 * Storage that ChatManager depends on: sender profiles by id, the login user, saving and updating
 * messages, and listing pending messages.
 */
package com.bralevex.chat;

import com.bralevex.app.message.model.ChatUser2;
import com.bralevex.app.message.model.Message2;

import java.util.List;

public interface ChatStorage {

    ChatUser2 getProfile(String id);

    String getLoginUser();

    void saveMessage(Message2 message);

    void saveProfile(ChatUser2 profile);

    List<Message2> getPendingMessages();

    void updateMessage(Message2 message);
}
