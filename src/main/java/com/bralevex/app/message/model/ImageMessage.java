/*
 * Image chat message that ChatKit can show as picture content. It keeps a local file path for a
 * picture being sent, plus thumbnail, large and original URLs and the original's dimensions and
 * byte size. ImageSendTask fills these in either from the local file or from the send result.
 */
package com.bralevex.app.message.model;

import android.text.TextUtils;

import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.io.File;
import java.util.Date;

public class ImageMessage extends Message2 implements MessageContentType.Image {
    private String thumbnailUrl;        // 图片缩略图地址
    private String bigImageUrl;         // 大图地址
    private String originalImageUrl;    // 原始尺寸图片地址
    private String localPath;           // 本地图片路径
    private long width;                 // 图片宽度
    private long height;                // 图片高度
    private long size;                  // 图片大小(byte)

    public ImageMessage() {
        super(MessageType.IMAGE);
    }

    /**
     * The local path is set directly so the picture can be shown from disk before any server URL
     * exists.
     */
    public ImageMessage(String id, String localPath, IUser author) {
        this();
        setId(id);
        setConversation(author);
        setCreatedAt(new Date());
        this.localPath = localPath;
    }

    /**
     * MessageContentType.Image接口实现
     */
    @Override
    public String getImageUrl() {
        // 默认使用本地图片，如果本地图片不存在，使用网络图片
        if (TextUtils.isEmpty(localPath) || !new File(localPath).exists()) {
            // An empty path or a missing file falls through to here. For example, if
            // "/sdcard/a.jpg" is deleted after sending, this returns the large server URL; an
            // unsent message with no URL returns null.
            return bigImageUrl;
        }

        return localPath;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public void setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    public String getOriginalImageUrl() {
        return originalImageUrl;
    }

    public void setOriginalImageUrl(String originalImageUrl) {
        this.originalImageUrl = originalImageUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getWidth() {
        return width;
    }

    public void setWidth(long width) {
        this.width = width;
    }

    public long getHeight() {
        return height;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
