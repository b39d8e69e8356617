/*
 * Runs each download on one of two worker threads, streaming the body into a ".part" file that
 * replaces the target only once the copy finished, with a progress notification keyed by the url's
 * hash. downloadingUrls is changed only on the main thread: onStartCommand adds the url before
 * queueing the job, and the worker posts the removal back through mainHandler, which then stops
 * the service once no url is left. A repeated url, an empty url or a file that may be kept is
 * settled at once without queueing work.
 */
package com.bralevex.app.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bralevex.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a file with OkHttp. Extras: "download_url", "download_file_name" (default: the url's
 * last path segment), "extra_info" (shown in the progress notification), "show_progress"
 * (default true), "download_even_exists" (default true; false keeps an existing file) and
 * "download_dir" (default {@link AppDirectories#rootDir}).
 * When done it sends the local broadcast "download_completed" with "download_succeeded" and
 * "download_path"; a url that is still downloading gets the local broadcast "downloading".
 */
public class DownloadService extends Service {

    private static final String CHANNEL_ID = "download";

    /**
     * Urls queued or in progress; read and changed only on the main thread, in onStartCommand and
     * the mainHandler post, so it needs no lock.
     */
    private final Set<String> downloadingUrls = new HashSet<>();
    /**
     * At most two downloads run at once; further ones wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OkHttpClient client;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        client = new OkHttpClient();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel_download), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or missing url leaves nothing to do, but the service still stops if no
        // download is running.
        if (intent == null || TextUtils.isEmpty(intent.getStringExtra("download_url"))) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        String url = intent.getStringExtra("download_url");
        String fileName = intent.getStringExtra("download_file_name");
        if (TextUtils.isEmpty(fileName)) {
            fileName = Uri.parse(url).getLastPathSegment();
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(url.hashCode());
        }
        String extraInfo = intent.getStringExtra("extra_info");
        boolean showProgress = intent.getBooleanExtra("show_progress", true);
        boolean evenExists = intent.getBooleanExtra("download_even_exists", true);
        String dir = intent.getStringExtra("download_dir");
        // Only the default directory is created here; for a given dir, download creates the file's
        // parent with mkdirs.
        if (TextUtils.isEmpty(dir)) {
            AppDirectories.INSTANCE.ensureDirectories();
            dir = AppDirectories.rootDir;
        }
        File file = new File(dir, fileName);

        // A url is never downloaded twice at once; the caller only hears "downloading", and the
        // service keeps running because the set is not empty.
        if (downloadingUrls.contains(url)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("downloading"));
            return START_NOT_STICKY;
        }
        // With download_even_exists false an existing file counts as done and is reported as
        // succeeded without a network call.
        if (!evenExists && file.exists()) {
            sendCompleted(true, file);
            stopIfIdle();
            return START_NOT_STICKY;
        }
        // Added before the job is queued so that a second start for this url, which also arrives
        // on the main thread, finds it.
        downloadingUrls.add(url);
        executor.execute(() -> {
            boolean succeeded = download(url, file, showProgress, extraInfo);
            // The result broadcast goes out from the worker thread, while the set change is posted
            // back so only the main thread touches it.
            sendCompleted(succeeded, file);
            mainHandler.post(() -> {
                downloadingUrls.remove(url);
                stopIfIdle();
            });
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    private boolean download(String url, File file, boolean showProgress, String extraInfo) {
        // The same id is used for every update of this download, so each notify replaces the
        // previous notification.
        int notificationId = url.hashCode();
        NotificationCompat.Builder builder = null;
        if (showProgress) {
            builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(file.getName())
                    .setContentText(extraInfo)
                    .setOngoing(true)
                    .setProgress(100, 0, true);
            notificationManager.notify(notificationId, builder.build());
        }

        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Bytes go to a sibling ".part" file first, so a failed transfer never leaves a partial
        // file under the final name.
        File partFile = new File(file.getPath() + ".part");
        boolean succeeded = false;
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                // contentLength is -1 when the server sends no length; total > 0 then fails and
                // the bar stays indeterminate.
                long total = body.contentLength();
                InputStream in = body.byteStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastPercent = -1;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        if (builder != null && total > 0) {
                            // For 3000 of 12000 bytes this gives 3000 * 100 / 12000 = 25; the
                            // product is a long, so large files do not overflow.
                            int percent = (int) (done * 100 / total);
                            // Notifies only when the whole percent changes, about 101 updates at
                            // most, not one per 8 KB chunk.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                builder.setProgress(100, percent, false);
                                notificationManager.notify(notificationId, builder.build());
                            }
                        }
                    }
                } finally {
                    out.close();
                }
                // Needs the old file gone or absent and the rename done; if either fails the
                // result is false and the part file is deleted below.
                succeeded = (!file.exists() || file.delete()) && partFile.renameTo(file);
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a url OkHttp can't parse
            e.printStackTrace();
        }
        if (!succeeded) {
            partFile.delete();
        } else {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
        }

        if (builder != null) {
            builder.setOngoing(false)
                    .setProgress(0, 0, false)
                    .setAutoCancel(true)
                    .setSmallIcon(succeeded ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
                    .setContentText(getString(succeeded ? R.string.download_service_succeeded : R.string.download_service_failed));
            notificationManager.notify(notificationId, builder.build());
        }
        return succeeded;
    }

    private void sendCompleted(boolean succeeded, File file) {
        Intent intent = new Intent("download_completed");
        intent.putExtra("download_succeeded", succeeded);
        intent.putExtra("download_path", file.getAbsolutePath());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * stopSelf without a start id ends the service at once, so the empty-set check is what keeps
     * it alive while jobs run.
     */
    private void stopIfIdle() {
        if (downloadingUrls.isEmpty()) {
            stopSelf();
        }
    }
}
