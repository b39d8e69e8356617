package com.bralevex.app.message;

import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;

public class ImageUrlLoader implements com.stfalcon.chatkit.commons.ImageLoader {
    @Override
    public void loadImage(ImageView imageView, String url) {
        // Views other than SimpleDraweeView are left untouched.
        if (imageView instanceof SimpleDraweeView) {
            String uri = url;
            if (uri.startsWith("/")) {
                uri = "file://"+uri;
            }
            ((SimpleDraweeView)imageView).setImageURI(uri);
        }
    }
}
