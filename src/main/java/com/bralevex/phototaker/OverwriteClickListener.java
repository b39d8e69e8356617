package com.bralevex.phototaker;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

/**
 * "Overwrite" in the existing-photos dialog: the old photos of the code are deleted and the
 * camera starts a new set for it.
 */
class OverwriteClickListener implements DialogInterface.OnClickListener {
    private final TitleActivity activity;
    private final File photoDir;
    private final String code;

    OverwriteClickListener(TitleActivity activity, File photoDir, String code) {
        this.activity = activity;
        this.photoDir = photoDir;
        this.code = code;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        File[] files = photoDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("code", code);
        activity.startActivityForResult(intent, 0);
    }
}
