package com.bralevex.app;

import java.io.File;

/**
 * VenusApp as Robolectric hosts it: the host gives the app no native library folder, which
 * Fresco's SoLoader reads at start; a device always has one.
 */
public class HostApp extends VenusApp {
    @Override
    public void onCreate() {
        File nativeDir = new File(getFilesDir(), "lib");
        nativeDir.mkdirs();
        getApplicationInfo().nativeLibraryDir = nativeDir.getAbsolutePath();
        super.onCreate();
    }
}
