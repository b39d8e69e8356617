/*
 * Voice chat message model: the ChatKit message fields come from Message2, and this subclass adds
 * the recording's local path, its length and a played flag. AudioSendTask reads the path and
 * duration to build the outgoing sound element.
 */
package com.bralevex.app.message.model;

import com.stfalcon.chatkit.commons.models.IUser;

import java.util.Date;

public class AudioMessage extends Message2 {
    private long duration;      //语音时长
    private String path;        //语音文件本地路径
    private boolean played;     //是否已经播放过

    public AudioMessage() {
        super(MessageType.AUDIO);
    }

    /**
     * Sets the given id and stamps the current time. The author is stored as the message's user,
     * which getUser returns.
     */
    public AudioMessage(String id, IUser author) {
        this();
        setId(id);
        setConversation(author);
        setCreatedAt(new Date());
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }
}
