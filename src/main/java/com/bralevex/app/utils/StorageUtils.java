package com.bralevex.app.utils;

/**
 * The app's root folder on external storage, the same folder as {@link AppDirectories#rootDir}.
 */
public class StorageUtils {

    public static final String rootDir = AppDirectories.rootDir;
}
