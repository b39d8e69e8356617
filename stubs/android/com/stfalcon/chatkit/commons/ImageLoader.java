// Stand-in for ChatKit (not served by Maven Central): only the members this app calls.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/**
 * Loads an image url into a view; the lists call it for avatars, dialog photos and image messages.
 */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
