/*
 * Sends a feed item as a custom element whose data is a JSON payload, and supplies a JSON copy of
 * the same fields for local storage before sending. After a successful send, toJson returns null,
 * so the stored text stays as it was first saved.
 */
package com.bralevex.chat.send;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMMessage;
import com.bralevex.app.message.model.FeedMessage;
import com.bralevex.app.message.model.Message2;
import com.bralevex.app.message.model.MessageType;
import com.bralevex.chat.ChatStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedSendTask extends SendTask {

    public FeedSendTask(TIMConversation conversation, Message2 message, ChatStorage listener) {
        super(conversation, message, listener);
    }

    @Override
    public TIMMessage buildMessage(Message2 message) {
        FeedMessage feedMessage = (FeedMessage) message;
        TIMMessage msg = new TIMMessage();

        TIMCustomElem task = new TIMCustomElem();
        try {
            JSONObject actionParam = new JSONObject();
            actionParam.put("fid", feedMessage.getFid());
            actionParam.put("picUrl", feedMessage.getPicUrl());
            actionParam.put("desc", feedMessage.getDesc());
            actionParam.put("code", feedMessage.getCode());
            actionParam.put("size", feedMessage.getSize());

            // Payload shape:
            // {"userAction":8,"actionParam":{"fid":...,"picUrl":...,"desc":...,"code":...,"size":...}}.
            // org.json drops any key whose value is null.
            JSONObject data = new JSONObject();
            data.put("userAction", MessageType.FEED.getCode());
            data.put("actionParam", actionParam);
            // The bytes are encoded with the platform default charset.
            task.setData(data.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If building the JSON failed, the element is still added, but without data.
        msg.addElement(task);
        return msg;
    }

    @Override
    public JSONObject toJson(Message2 message, TIMMessage timMessage) {
        FeedMessage feedMessage = (FeedMessage) message;
        if (timMessage != null) {
            return null;
        } else {
            try {
                JSONObject object = new JSONObject();
                // Same five fields as actionParam, without the userAction wrapper.
                object.put("fid", feedMessage.getFid());
                object.put("picUrl", feedMessage.getPicUrl());
                object.put("desc", feedMessage.getDesc());
                object.put("code", feedMessage.getCode());
                object.put("size", feedMessage.getSize());
                return object;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

}
