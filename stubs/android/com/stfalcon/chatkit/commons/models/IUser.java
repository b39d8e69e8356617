// Stand-in for ChatKit (not served by Maven Central): only the members this app calls.
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
