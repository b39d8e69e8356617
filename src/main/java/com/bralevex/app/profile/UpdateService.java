/*
 * Background service with two start actions. "check_new_version" asks the update API for the
 * latest version and sends a local "check_new_version_complete" broadcast saying whether its
 * versionCode is higher than the installed one. "download_apk" fetches the given version's APK
 * through DownloadManager into the app's external "update" folder, then opens the system
 * installer. Two AtomicBoolean flags stop a second check or download from starting while one is
 * running. They are cleared when the result is broadcast, when a download finishes or fails, and
 * in onDestroy. A receiver registered for the service's lifetime matches finished downloads by the
 * stored id. Before installing, it checks that the file's package name and signatures match the
 * installed app.
 */
package com.bralevex.app.profile;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.utils.DeviceInfo;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.utils.LocaleUtils;
import com.bralevex.app.utils.SettingsUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.update.VersionInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateService extends Service {
    public static final String TAG = "UpdateService";

    /**
     * Id of the most recently enqueued download; completion broadcasts for other ids are ignored.
     */
    private long downloadId;
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Falls back to 0 when the extra is missing.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (id == downloadId) {
                    DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cursor = manager.query(query);
                    // moveToFirst is false when the download entry no longer exists, and that case
                    // goes to the failure branch.
                    if (cursor.moveToFirst()
                            && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                        String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        String scheme = "file://";
                        String filePath = uri.substring(scheme.length());
                        installDownloadedApk(filePath);
                        cursor.close();
                    } else {
                        // A null path skips installing but still clears downloadingApk, so a new
                        // download can be requested.
                        installDownloadedApk(null);
                        cursor.close();
                        Toast.makeText(UpdateService.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                    }
                }

            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                // Tapping the download notification opens the system downloads list.
                openDownloads();
            }
        }
    };
    /**
     * Created as the service is constructed, so delayed checks run on that thread's looper.
     */
    private Handler handler = new Handler();
    private AtomicBoolean checkingVersion = new AtomicBoolean(false);
    private AtomicBoolean downloadingApk = new AtomicBoolean(false);

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter downloadIntentFilter = new IntentFilter();
        downloadIntentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadIntentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(downloadReceiver, downloadIntentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadReceiver);
        checkingVersion.set(false);
        downloadingApk.set(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A check request that arrives while one is pending is ignored; checkingVersion is
            // cleared in sendVersionResult.
            if ("check_new_version".equals(action) && !checkingVersion.get()) {
                checkingVersion.set(true);

                // Without "check_immediately" the check waits 2000 ms.
                boolean immediately = intent.getBooleanExtra("check_immediately", false);
                if (immediately) {
                    checkVersion();

                } else {
                    // Start checking version after 2 seconds
                    handler.postDelayed(this::checkVersion, 2000);
                }

            } else if ("download_apk".equals(action)) {
                // A second download request while one is running only shows a toast.
                if (!downloadingApk.get()) {
                    downloadingApk.set(true);
                    VersionInfo info = intent.getParcelableExtra("new_version_info");
                    downloadApk(info);
                } else {
                    Toast.makeText(this, R.string.new_version_is_download, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Service's default return is sticky, so a restart can deliver a null intent, which the
        // check above skips.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Index 0 keeps the given context; any other index applies the matching
        // SettingsUtils.languages entry. This is the same "language" key that SettingsActivity
        // writes.
        int languageIndex = SettingsUtils.getSettings(newBase).getInt("language", 0);
        if (languageIndex > 0) {
            super.attachBaseContext(LocaleUtils.applyLanguage(newBase, SettingsUtils.languages.get(languageIndex)));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    private void checkVersion() {
        Call<BaseResponse<VersionInfo>> call = ApiClient.INSTANCE.getUpdateApi().getLatestVersion();
        call.enqueue(new Callback<BaseResponse<VersionInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<VersionInfo>> call, Response<BaseResponse<VersionInfo>> response) {
                boolean hasNewVersion = false;
                VersionInfo versionInfo = null;

                // Only an HTTP success whose body also reports success is compared. For example,
                // installed code 12 against server code 13 sets hasNewVersion.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    VersionInfo value = response.body().value;
                    int versionCode = DeviceInfo.INSTANCE.getVersionCode();
                    if (value.versionCode > versionCode) {
                        hasNewVersion = true;
                        versionInfo = value;
                    }
                } else {
                    Logger.common(LogFormatter.responseToString(response));
                }

                // The result is broadcast whether or not a newer version was found.
                sendVersionResult(hasNewVersion, versionInfo);
            }

            @Override
            public void onFailure(Call<BaseResponse<VersionInfo>> call, Throwable t) {
                sendVersionResult(false, null);
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Every check path ends here or in onFailure, which also calls this, so checkingVersion is
     * always reset.
     */
    private void sendVersionResult(boolean hasNewVersion, VersionInfo versionInfo) {
        Intent intent = new Intent("check_new_version_complete");
        intent.putExtra("has_new_version", hasNewVersion);
        if (versionInfo != null) {
            intent.putExtra("new_version_info", versionInfo);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        checkingVersion.set(false);
    }

    private void downloadApk(VersionInfo versionInfo) {
        if (versionInfo != null &&
                !TextUtils.isEmpty(versionInfo.url) &&
                !TextUtils.isEmpty(versionInfo.versionName)) {
            // For example, versionName "2.1" with versionCode 21 gives "storeapp-v2.1-21.apk".
            String fileName = String.format("storeapp-v%s-%d.apk",
                    versionInfo.versionName,
                    versionInfo.versionCode);

            File updateDir = getExternalFilesDir("update");
            File file = new File(updateDir, fileName);
            // An earlier file is reused only when its archive versionCode matches; otherwise it is
            // deleted and downloaded again.
            if (file.exists()) {
                PackageManager pm = getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                if (info != null && info.versionCode == versionInfo.versionCode) {
                    installDownloadedApk(file.getAbsolutePath());
                    return;
                } else {
                    file.delete();
                }
            }

            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(versionInfo.url));
            request.setTitle(getString(R.string.app_name));
            request.setDescription(fileName);
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The destination is the same updateDir/fileName checked above, so a later request for
            // this version finds the file.
            request.setDestinationInExternalFilesDir(this, "update", fileName);

            downloadId = manager.enqueue(request);
        } else {
            // Invalid or incomplete info clears the flag here, because no download will finish to
            // clear it.
            downloadingApk.set(false);
        }
    }

    private void installDownloadedApk(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists() && isSignedLikeInstalledApp(file)) {
                installApk(file);
            } else {
                Toast.makeText(this, R.string.apk_not_exists_or_damaged, Toast.LENGTH_SHORT).show();
            }
        }

        // Cleared whether the install started, the file was rejected, or no path was given.
        downloadingApk.set(false);
    }

    /**
     * True only when the archive parses, has this app's package name and carries a non-empty
     * signature array equal, element by element, to the installed app's.
     */
    private boolean isSignedLikeInstalledApp(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 24 the installer is granted read access to the URI returned by
        // ImageUtils.getFileUri.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Uri uri = ImageUtils.getFileUri(this, file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private void openDownloads() {
        Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        // NEW_TASK is needed because the activity is started from a service context rather than an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
