/*
 * Shows the image from the "image_url" extra full screen in a zoomable PhotoDraweeView. A missing
 * or empty URL leaves the view blank, and nothing else is read from the intent.
 */
package com.bralevex.app.message;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.bralevex.app.R;
import com.bralevex.app.widget.BaseActivity;

import me.relex.photodraweeview.PhotoDraweeView;

public class ImageViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_view);
        PhotoDraweeView imageView = (PhotoDraweeView) findViewById(R.id.image_view);
        String url = getIntent().getStringExtra("image_url");
        if (!TextUtils.isEmpty(url)) {
            imageView.setPhotoUri(Uri.parse(url));
        }
    }
}
