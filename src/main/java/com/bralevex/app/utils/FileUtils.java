package com.bralevex.app.utils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class FileUtils {

    /**
     * The file at path as a request body of the given MIME type.
     */
    public static RequestBody createFileBody(String path, String mimeType) {
        return RequestBody.create(MediaType.parse(mimeType), new File(path));
    }
}
