package com.bralevex.app.utils;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage. Camera captures and saved images go straight into
 * rootDir (imageDir, photoDir and IMAGE_DIR all name it), package and warehouse QR codes into
 * their own sub-folders.
 */
public enum AppDirectories {
    INSTANCE;

    public static final String rootDir = new File(Environment.getExternalStorageDirectory(), "Bralevex").getAbsolutePath();
    public static final String imageDir = rootDir;
    public static final String photoDir = rootDir;
    public static final String IMAGE_DIR = rootDir;
    public static final String packageDir = rootDir + File.separator + "package";
    public static final String warehouseDir = rootDir + File.separator + "warehouse";

    /**
     * Creates any of the folders that does not exist yet.
     */
    public void ensureDirectories() {
        for (String dir : new String[]{rootDir, packageDir, warehouseDir}) {
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }
}
