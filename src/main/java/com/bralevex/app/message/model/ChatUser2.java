package com.bralevex.app.message.model;

import com.stfalcon.chatkit.a.a.c_2;

/**
 * Chat user. The no-argument constructor leaves id, name and avatar null until the setters run.
 */
public class ChatUser2 implements c_2 {
    private String id;
    private String name;
    private String avatar;

    public ChatUser2() {
    }

    public ChatUser2(String id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    @Override
    public String a() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String b() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String c() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
