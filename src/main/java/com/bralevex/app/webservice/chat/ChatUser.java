/*
 * Data holder returned by ChatApi, with fields uid, usersig, update_time and imported.
 */
package com.bralevex.app.webservice.chat;

import android.support.annotation.Keep;

@Keep
public class ChatUser {
    public long uid;
    public String usersig;
    public long update_time;
    public boolean imported;
}
