/*
 * Shows the five saved photos for the "code" extra and ends with RESULT_OK (confirm) or
 * RESULT_CANCELED (retake). CameraActivity either finishes or wipes the directory and restarts,
 * depending on which result comes back. The back key is swallowed, so only the two buttons can
 * close the screen.
 */
package com.bralevex.phototaker;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import android.support.v7.app.AppCompatActivity;

import java.io.File;

public class ConfirmActivity extends AppCompatActivity {

    private String photoCode;

    /**
     * Loads through a file Uri; a missing file leaves the view without an image and throws nothing
     * here.
     */
    private void loadImage(ImageView view, String path) {
        view.setImageURI(Uri.fromFile(new File(path)));
    }

    public void confirmPhoto(View view) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layout_confirm_activity);

        photoCode = getIntent().getStringExtra("code");

        TitleBarHelper.titleView(this).setText(String.format("%s(%s)", getString(StringIds.photo_taker_confirm_photos), photoCode));

        Button button = (Button) findViewById(ViewIds.confirm_photo_button);
        // ConfirmButtonRunnable is posted to run about 50 ms after layout begins.
        button.postDelayed(new ConfirmButtonRunnable(this, button), 50);

        ImageView imageView1 = (ImageView) findViewById(ViewIds.image_view_1);
        ImageView imageView2 = (ImageView) findViewById(ViewIds.image_view_2);
        ImageView imageView3 = (ImageView) findViewById(ViewIds.image_view_3);
        ImageView imageView4 = (ImageView) findViewById(ViewIds.image_view_4);
        ImageView imageView5 = (ImageView) findViewById(ViewIds.image_view_5);
        // File names follow the same directory + code + "-" + step + ".jpg" pattern that
        // CameraActivity.savePhoto writes, for steps 1 to 5.
        loadImage(imageView1, PhotoPathResolver.resolve(photoCode) + photoCode + "-1.jpg");
        loadImage(imageView2, PhotoPathResolver.resolve(photoCode) + photoCode + "-2.jpg");
        loadImage(imageView3, PhotoPathResolver.resolve(photoCode) + photoCode + "-3.jpg");
        loadImage(imageView4, PhotoPathResolver.resolve(photoCode) + photoCode + "-4.jpg");
        loadImage(imageView5, PhotoPathResolver.resolve(photoCode) + photoCode + "-5.jpg");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void retakePhoto(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
