/*
 * Sends a text message as one text element holding the model's text. No JSON is produced, so
 * SendTask stores and keeps the typed text as the message text.
 */
package com.bralevex.chat.send;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.bralevex.app.message.model.Message2;
import com.bralevex.chat.ChatStorage;

import org.json.JSONObject;

/**
 * 文本消息
 */
public class TextSendTask extends SendTask {
    public TextSendTask(TIMConversation conversation, Message2 message, ChatStorage listener) {
        super(conversation, message, listener);
    }

    @Override
    public TIMMessage buildMessage(Message2 message) {
        TIMMessage msg = new TIMMessage();
        TIMTextElem textElem = new TIMTextElem();
        textElem.setText(message.getText());
        msg.addElement(textElem);
        return msg;
    }

    @Override
    public JSONObject toJson(Message2 message, TIMMessage timMessage) {
        // Returning null in both calls tells SendTask to leave the message text unchanged.
        return null;
    }

}
