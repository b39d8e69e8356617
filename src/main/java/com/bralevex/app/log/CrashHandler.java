package com.bralevex.app.log;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes an uncaught exception's stack trace to a file in the external "crash" directory and
 * lists the file name in the "crash_log_files" preferences (VenusApp.uploadCrashLogs reads both),
 * then hands the exception to the handler that was in place before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String fileName = "crash-" + System.currentTimeMillis() + ".log";
        File dir = context.getExternalFilesDir("crash");
        if (dir != null && (dir.exists() || dir.mkdirs())) {
            try (FileWriter writer = new FileWriter(new File(dir, fileName))) {
                writer.write(thread.getName() + ": " + LogFormatter.stackTraceToString(throwable));
                SharedPreferences preferences = context.getSharedPreferences("crash_log_files", Context.MODE_PRIVATE);
                Set<String> files = new HashSet<>(preferences.getStringSet("files", new HashSet<>()));
                files.add(fileName);
                preferences.edit().putStringSet("files", files).commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
