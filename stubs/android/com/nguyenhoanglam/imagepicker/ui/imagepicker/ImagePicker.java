// Stand-in for ImagePicker (not served by Maven Central): only the members this app calls.
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts ImagePickerActivity; the picked images come to onActivityResult with the request code
 * (default 100) under "ImagePickerImages".
 */
public final class ImagePicker {

    private ImagePicker() {
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static final class Builder {
        private final Activity activity;
        private boolean multipleMode;
        private int requestCode = 100;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        /** Several images instead of one. */
        public Builder setMultipleMode(boolean multipleMode) {
            this.multipleMode = multipleMode;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public void start() {
            Intent intent = new Intent(activity, ImagePickerActivity.class);
            intent.putExtra(ImagePickerActivity.EXTRA_MULTIPLE_MODE, multipleMode);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
