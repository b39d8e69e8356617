// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk;

/**
 * One stored version of a sent image.
 */
public class TIMImage {
    private final TIMImageType type;
    private final String url;
    private final long width;
    private final long height;
    private final long size;

    TIMImage(TIMImageType type, String url, long width, long height, long size) {
        this.type = type;
        this.url = url;
        this.width = width;
        this.height = height;
        this.size = size;
    }

    public TIMImageType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public long getSize() {
        return size;
    }
}
