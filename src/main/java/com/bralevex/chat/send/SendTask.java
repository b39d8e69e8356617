/*
 * Runs one outgoing chat message through local storage and the IM SDK. The constructor builds the
 * SDK message once through the subclass's buildMessage. run saves the model with toJson(message,
 * null) as its text and then sends. The callback sets FAILED, or sets SENT with the SDK's unique
 * id as timestamp and toJson(message, result) as the new text, and then asks ChatStorage to update
 * the message.
 */
package com.bralevex.chat.send;

import android.util.Log;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;
import com.bralevex.app.message.model.Message2;
import com.bralevex.app.message.model.MessageStatus;
import com.bralevex.chat.ChatManager;
import com.bralevex.chat.ChatStorage;

import org.json.JSONObject;

public abstract class SendTask implements Runnable {
    public static final String TAG = ChatManager.TAG;

    // 需要子类继承的方法
    public abstract TIMMessage buildMessage(Message2 message);
    public abstract JSONObject toJson(Message2 message, TIMMessage timMessage);

    private TIMMessage timMessage;
    private TIMConversation conversation;
    private Message2 message;
    private ChatStorage listener;

    public SendTask(TIMConversation conversation, Message2 message, ChatStorage listener) {
        this.conversation = conversation;
        this.message = message;
        this.listener = listener;
        // Called from the base constructor, before any subclass field initializers run, so
        // implementations must work only from the message argument.
        this.timMessage = buildMessage(message);
    }

    @Override
    public void run() {
        // The save call comes before sendMessage, so the message is stored before the callback's
        // updateMessage. With no listener, the message is sent but not stored.
        if (listener != null) {
            JSONObject object = toJson(message, null);
            // A null result keeps the existing text, which is how text messages keep their typed
            // content.
            if (object != null) {
                message.setText(object.toString());
            }
            listener.saveMessage(message);
        }

        conversation.sendMessage(timMessage, new TIMValueCallBack() {
            @Override
            public void onSuccess(Object o) {
                handleSendSuccess((TIMMessage) o); //o 包含此条消息的发送结果
            }
            @Override
            public void onError(int code, String desc) {
                //错误码code和错误描述desc，可用于定位请求失败原因
                Log.d(TAG, "send message failed. code: " + code + " errmsg: " + desc);
                message.setStatus(MessageStatus.FAILED);
                if (listener != null) {
                    listener.updateMessage(message);
                }
            }
            private void handleSendSuccess(TIMMessage timMessage) {
                Log.d(TAG, "SendMsg ok, unique mid = " + timMessage.getMsgUniqueId());
                message.setTimestamp(timMessage.getMsgUniqueId());
                message.setStatus(MessageStatus.SENT);
                // A null result here leaves the text that was saved before sending.
                JSONObject object = toJson(message, timMessage);
                if (object != null) {
                    message.setText(object.toString());
                }
                if (listener != null) {
                    listener.updateMessage(message);
                }
            }
        });
    }
}
