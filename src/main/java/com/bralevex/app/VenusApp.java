/*
 * Sets up the whole app when its process starts, but only in the main process. onCreate starts the
 * account session, the API client, the image pipeline and the default font. If an account exists,
 * it opens the user-data provider. It builds one chat data source that ContactCache and
 * ChatManager share, then signs in to chat if the stored session allows it. Activity callbacks
 * count the screens in front and switch notifications off while any is showing. A session-expired
 * bus event, or a direct call, runs logout, which tears the session down and shows the login
 * screen with a fresh task.
 */
package com.bralevex.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.bralevex.app.database.UserDataProvider;
import com.bralevex.app.log.CrashHandler;
import com.bralevex.app.log.Logger;
import com.bralevex.app.login.LoginActivity;
import com.bralevex.app.message.ContactCache;
import com.bralevex.app.message.DatabaseChatDataSource;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.BadgeManager;
import com.bralevex.app.utils.BusProvider;
import com.bralevex.app.utils.DeviceInfo;
import com.bralevex.app.utils.LocaleUtils;
import com.bralevex.app.utils.NotificationHelper;
import com.bralevex.app.utils.SettingsUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.ImageNetworkFetcher;
import com.bralevex.app.webservice.SessionExpiredEvent;
import com.bralevex.chat.ChatManager;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class VenusApp extends Application {

    /**
     * Set in onCreate, so getInstance returns null if called before the Application has been
     * created.
     */
    private static VenusApp instance;
    /**
     * One background thread, so batches of crash-log reading run one after another and never on
     * the caller's thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Only stored and returned here: logout does not set or read it, so callers must call
     * setLoggingOut themselves.
     */
    private boolean loggingOut;

    /**
     * Number of activities that are started and not yet stopped; zero means no screen of the app
     * is visible.
     */
    private int activityCount = 0;

    // otto finds only the methods declared by the registered object's own class, hence a member object
    private final Object sessionExpiredSubscriber = new Object() {
        @Subscribe
        public void onSessionExpired(SessionExpiredEvent event) {
            // posted from OkHttp's thread
            new Handler(Looper.getMainLooper()).post(() -> {
                // Checking the account inside the posted task means several expiry events queued
                // together trigger only one logout, because the first one clears the account.
                if (AccountSession.INSTANCE.hasAccount()) {
                    logout();
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Application.onCreate runs in every process of the app, so any other process skips all of
        // this setup.
        if (isMainProcess()) {
            DeviceInfo.INSTANCE.init(this);
            // The session must be initialised before the hasAccount checks below.
            AccountSession.INSTANCE.initialize(this);
            ApiClient.INSTANCE.initialize(this);
            Logger.INSTANCE.init();
            initImagePipeline();
            initFont();

            if (AccountSession.INSTANCE.hasAccount()) {
                // The "init" call makes the provider create its database helper now rather than on
                // its first query.
                getContentResolver().call(UserDataProvider.CONTENT_URI, "init", null, null);
            }
            // Created on the main thread, so this Handler is bound to the main looper; the same
            // data source instance goes to both ContactCache and ChatManager.
            DatabaseChatDataSource chatDataSource = new DatabaseChatDataSource(this, new Handler());

            ContactCache.INSTANCE.init(this, chatDataSource);
            ChatManager.INSTANCE.init(this, chatDataSource);
            NotificationHelper.INSTANCE.init(this);
            BadgeManager.INSTANCE.init(this);

            registerLifecycleCallbacks();
            // A reply saying the session has expired signs the user out, whichever screen is in front.
            BusProvider.DEFAULT.getBus().register(sessionExpiredSubscriber);

            // The handler is given the previous default handler as it replaces it.
            installCrashHandler();
            // The automatic chat login needs three things: an account, a non-empty user signature,
            // and the "chat_server_kicked" preference not set. It passes no callback.
            if (AccountSession.INSTANCE.hasAccount() &&
                    !TextUtils.isEmpty(AccountSession.INSTANCE.getUserSig()) &&
                    !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("chat_server_kicked", false)) {
                ChatManager.INSTANCE.login(AccountSession.INSTANCE.getUid(),
                        AccountSession.INSTANCE.getUserSig(), null);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, so settings are read from the base context. Index 0 keeps the
        // system locale; for example, index 2 wraps the context with
        // SettingsUtils.languages.get(2).
        int index = SettingsUtils.getSettings(base).getInt("language", 0);
        if (index > 0) {
            super.attachBaseContext(LocaleUtils.wrap(base, SettingsUtils.languages.get(index)));
        } else {
            super.attachBaseContext(base);
        }
    }

    private void initImagePipeline() {
        // The Fresco disk cache lives in cacheDir/fresco and is capped at 200 × 1024 × 1024 =
        // 209,715,200 bytes.
        com.facebook.cache.disk.DiskCacheConfig diskCacheConfig =
                com.facebook.cache.disk.DiskCacheConfig.newBuilder(this)
                        .setBaseDirectoryPath(getCacheDir())
                        .setBaseDirectoryName("fresco")
                        .setMaxCacheSize(200L * 1024 * 1024)
                        .build();
        // All network image loads go through ImageNetworkFetcher instead of Fresco's default
        // fetcher.
        com.facebook.drawee.backends.pipeline.Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMainDiskCacheConfig(diskCacheConfig)
                .setNetworkFetcher(new ImageNetworkFetcher())
                .build());
    }

    private void initFont() {
        // This font applies to every view Calligraphy inflates, unless a view sets the fontPath
        // attribute.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Airglyphs.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    private void installCrashHandler() {
        CrashHandler crashHandler = new CrashHandler(this, Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Any activity coming to the front turns notifications off and clears those
                // already shown.
                activityCount++;
                if (NotificationHelper.INSTANCE.isEnabled()) {
                    NotificationHelper.INSTANCE.disable();
                    NotificationHelper.INSTANCE.cancelAll();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Notifications come back only when the last visible activity stops.
                activityCount--;
                // the app has gone to the background
                if (activityCount == 0) {
                    NotificationHelper.INSTANCE.enable();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Does nothing unless signed in and unless the "files" set in the "crash_log_files"
     * preferences is present and non-empty. The reading itself runs on the executor.
     */
    public void uploadCrashLogs() {
        if (AccountSession.INSTANCE.hasAccount()) {
            SharedPreferences preferences = getSharedPreferences("crash_log_files", Context.MODE_PRIVATE);
            Set<String> fileNames = preferences.getStringSet("files", null);
            if (fileNames != null && fileNames.size() > 0) {
                executor.execute(() -> readCrashFiles(fileNames));
            }
        }
    }

    /**
     * Reads each listed file from the external "crash" directory. A file that is missing, or that
     * fails to read, is skipped, and the remaining logs are still sent. Logger.crash gets the list
     * even when it ends up empty.
     */
    private void readCrashFiles(Set<String> fileNames) {
        List<String> crashLogs = new ArrayList<>();
        for (String fileName : fileNames) {
            File file = new File(getExternalFilesDir("crash"), fileName);
            if (file.exists()) {
                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(new FileReader(file));
                    StringBuffer buffer = new StringBuffer();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // readLine drops line terminators, so each file's lines are joined into
                        // one string with no separators.
                        buffer.append(line);
                    }
                    crashLogs.add(buffer.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        Logger.crash(crashLogs);
    }

    public boolean isLoggingOut() {
        return loggingOut;
    }

    public void setLoggingOut(boolean loggingOut) {
        this.loggingOut = loggingOut;
    }

    /**
     * Tears down in this order: chat, contact cache, the provider's database, then the stored
     * account. Only then does it open the login screen.
     */
    public void logout() {
        ChatManager.INSTANCE.logout();
        ContactCache.INSTANCE.clearCache();
        getContentResolver().call(UserDataProvider.CONTENT_URI, "close", null, null);
        AccountSession.INSTANCE.clearAccount();

        Intent intent = new Intent(this, LoginActivity.class);
        // Starting an activity from the Application context needs NEW_TASK, and CLEAR_TASK removes
        // every screen already in the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The main process is named after the package. If the process name cannot be found, this
     * returns false.
     */
    public boolean isMainProcess() {
        return getApplicationContext().getPackageName().equals(getCurrentProcessName());
    }

    /**
     * Finds this process's name by matching its pid among the running processes, and returns null
     * when no entry matches.
     */
    private String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    public static VenusApp getInstance() {
        return instance;
    }
}
