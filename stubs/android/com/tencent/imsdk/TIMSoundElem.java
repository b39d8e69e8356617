// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk;

import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A voice clip, sent from a local file; duration in seconds.
 */
public class TIMSoundElem extends TIMElem {
    private String path;
    private long duration;

    public TIMSoundElem() {
        super(TIMElemType.Sound);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Saves the clip to path (in the stand-in, a copy of the sent file); the callback comes on the
     * main thread.
     */
    public void getSoundToFile(String path, TIMCallBack callback) {
        String error = null;
        if (this.path == null) {
            error = "no sound file";
        } else {
            try (InputStream in = new FileInputStream(this.path); OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                error = e.toString();
            }
        }
        if (callback != null) {
            final String desc = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (desc == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(6004, desc);
                }
            });
        }
    }
}
