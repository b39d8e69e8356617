// Stand-in for ChatKit (not served by Maven Central): only the members this app calls.
package com.stfalcon.chatkit.commons.models;

import java.util.List;

/**
 * One row of the dialogs list.
 */
public interface IDialog<MESSAGE extends IMessage> {
    String getDialogPhoto();

    String getDialogName();

    List<? extends IUser> getUsers();

    MESSAGE getLastMessage();

    int getUnreadCount();
}
