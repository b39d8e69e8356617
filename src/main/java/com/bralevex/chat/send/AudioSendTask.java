/*
 * Sends a voice message. buildMessage wraps the recording's local path and duration in a single
 * sound element, and toJson supplies the JSON that SendTask saves as the message text before
 * sending.
 */
package com.bralevex.chat.send;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMSoundElem;
import com.bralevex.app.message.model.AudioMessage;
import com.bralevex.app.message.model.Message2;
import com.bralevex.chat.ChatStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音消息
 */
public class AudioSendTask extends SendTask {

    public AudioSendTask(TIMConversation conversation, Message2 message, ChatStorage listener) {
        super(conversation, message, listener);
    }

    @Override
    public TIMMessage buildMessage(Message2 message) {
        final AudioMessage audioMessage = (AudioMessage) message;
        TIMMessage msg = new TIMMessage();
        TIMSoundElem soundElem = new TIMSoundElem();
        // Runs from the SendTask constructor, so only the passed message is used here.
        soundElem.setPath(audioMessage.getPath());
        soundElem.setDuration(audioMessage.getDuration());
        msg.addElement(soundElem);
        return msg;
    }

    @Override
    public JSONObject toJson(Message2 message, TIMMessage timMessage) {
        AudioMessage audioMessage = (AudioMessage) message;
        // Called with null before sending, which yields {"path": ..., "duration": ...}. After a
        // successful send it returns null, so the text saved earlier is kept unchanged.
        if (timMessage != null) {
            return null;
        } else {
            try {
                JSONObject object = new JSONObject();
                object.put("path", audioMessage.getPath());
                object.put("duration", audioMessage.getDuration());
                return object;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
