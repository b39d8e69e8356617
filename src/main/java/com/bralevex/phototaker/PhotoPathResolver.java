package com.bralevex.phototaker;

import android.os.Environment;

import java.io.File;

/**
 * The folder that holds the photos of one goods code: PhotoTaker/&lt;code&gt;/ on the external
 * storage, next to the log file CameraActivity writes. The path ends with a separator, so callers
 * append the file name directly.
 */
public class PhotoPathResolver {
    public static String resolve(String code) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + "PhotoTaker" + File.separator + code + File.separator;
    }
}
