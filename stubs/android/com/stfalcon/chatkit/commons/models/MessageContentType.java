// Stand-in for ChatKit (not served by Maven Central): only the members this app calls.
package com.stfalcon.chatkit.commons.models;

/**
 * Marks a message that may have its own content type (see MessageHolders.registerContentType).
 */
public interface MessageContentType extends IMessage {

    /**
     * A message shown as an image; a null url shows it as text.
     */
    interface Image extends IMessage {
        String getImageUrl();
    }
}
