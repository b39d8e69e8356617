/*
 * Message model for a shared feed item, holding an id, a picture URL, a description, a code and a
 * size, all as strings. FeedSendTask packs these five fields into a custom element and into the
 * locally saved JSON.
 */
package com.bralevex.app.message.model;

import com.stfalcon.chatkit.commons.models.IUser;

import java.util.Date;

public class FeedMessage extends Message2 {
    private String fid;
    private String picUrl;
    private String desc;
    private String code;
    private String size;

    public FeedMessage() {
        super(MessageType.FEED);
    }

    /**
     * Sets the given id, stores the author as the user and uses the current time as the creation
     * date. The feed fields are filled in later through the setters.
     */
    public FeedMessage(String id, IUser author) {
        this();
        setId(id);
        setConversation(author);
        setCreatedAt(new Date());
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
