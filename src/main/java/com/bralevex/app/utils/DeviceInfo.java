/*
 * Caches what the app reports about the device: init loads the install id from the "device_info"
 * preferences and the installed package's version code, and the getters return those fields, so
 * getDeviceId gives null and getVersionCode 0 until init has run.
 */
package com.bralevex.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

/** What the app tells the server about this device: the platform, a stable install id, its version. */
public enum DeviceInfo {
    INSTANCE;

    private String deviceId;
    private int versionCode;

    public void init(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        deviceId = preferences.getString("device_id", null);
        // On first run a new random UUID is saved with apply, so later runs read the same id back.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", deviceId).apply();
        }
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }
    }

    public String getPlatformId() {
        return "android-" + Build.VERSION.SDK_INT;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
