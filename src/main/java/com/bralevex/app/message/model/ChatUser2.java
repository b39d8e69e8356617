/*
 * Plain ChatKit user holding an id, a name and an avatar. The no-argument constructor leaves all
 * three null until the setters run.
 */
package com.bralevex.app.message.model;

import com.stfalcon.chatkit.commons.models.IUser;

public class ChatUser2 implements IUser {
    private String id;
    private String name;
    private String avatar;

    public ChatUser2() {
    }

    /**
     * Values are stored without checks, so null or empty strings pass through to ChatKit as given.
     */
    public ChatUser2(String id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
