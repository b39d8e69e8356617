/*
 * Sends a picture by giving the IM SDK a single image element built from the local file path.
 * SendTask calls toJson twice. Before sending, it records the file's pixel size and byte length.
 * After success, it copies the server's thumbnail, large and original URLs and the original's
 * dimensions into the ImageMessage. Both calls end by turning the message's current image fields
 * into JSON for storage.
 */
package com.bralevex.chat.send;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMImage;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMMessage;
import com.bralevex.app.message.model.ImageMessage;
import com.bralevex.app.message.model.Message2;
import com.bralevex.chat.ChatStorage;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片消息
 */
public class ImageSendTask extends SendTask {

    public ImageSendTask(TIMConversation conversation, Message2 message, ChatStorage listener) {
        super(conversation, message, listener);
    }

    @Override
    public TIMMessage buildMessage(Message2 message) {
        final ImageMessage imageMessage = (ImageMessage) message;
        TIMMessage msg = new TIMMessage();
        TIMImageElem imageElem = new TIMImageElem();
        imageElem.setPath(imageMessage.getLocalPath());
        msg.addElement(imageElem);
        return msg;
    }

    @Override
    public JSONObject toJson(Message2 message, TIMMessage timMessage) {
        ImageMessage imageMessage = (ImageMessage) message;
        if (timMessage != null) { // 获取服务器返回的图片url以及规格
            // Takes the first element of the sent message to be the image element built in
            // buildMessage.
            TIMImageElem elem = (TIMImageElem) timMessage.getElement(0);
            for (TIMImage image : elem.getImageList()) {
                // Only the original image's entry sets width, height and size, replacing the
                // values measured locally before sending.
                switch (image.getType()) {
                    case Thumb:
                        imageMessage.setThumbnailUrl(image.getUrl());
                        break;
                    case Large:
                        imageMessage.setBigImageUrl(image.getUrl());
                        break;
                    case Original:
                        imageMessage.setOriginalImageUrl(image.getUrl());
                        imageMessage.setWidth(image.getWidth());
                        imageMessage.setHeight(image.getHeight());
                        imageMessage.setSize(image.getSize());
                        break;
                }
            }
        } else { // 存储图片本地大小信息
            File file = new File(imageMessage.getLocalPath());
            // When the file is missing, width, height and size are left as they were, which is
            // zero on a new message.
            if (file.exists()) {
                BitmapFactory.Options option = new BitmapFactory.Options();
                // 设置为true,只读取图片大小，不加载到内存中
                option.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                // bitmap is returned.
                BitmapFactory.decodeFile(imageMessage.getLocalPath(), option);
                imageMessage.setWidth(option.outWidth);
                imageMessage.setHeight(option.outHeight);
                imageMessage.setSize(file.length());
            }
        }
        try {
            JSONObject object = new JSONObject();

            // Null or empty path and URLs are left out, so the pre-send JSON has only local_path.
            // For example, a 1080x1920 file of 350000 bytes gives
            // {"local_path":...,"width":1080,"height":1920,"size":350000}.
            if (!TextUtils.isEmpty(imageMessage.getLocalPath())) {
                object.put("local_path", imageMessage.getLocalPath());
            }

            if (!TextUtils.isEmpty(imageMessage.getThumbnailUrl())) {
                object.put("thumbnail_url", imageMessage.getThumbnailUrl());
            }

            if (!TextUtils.isEmpty(imageMessage.getBigImageUrl())) {
                object.put("big_image_url", imageMessage.getBigImageUrl());
            }

            if (!TextUtils.isEmpty(imageMessage.getOriginalImageUrl())) {
                object.put("original_image_url", imageMessage.getOriginalImageUrl());
            }

            // Dimensions and size are always written, even when they are zero.
            object.put("width", imageMessage.getWidth());
            object.put("height", imageMessage.getHeight());
            object.put("size", imageMessage.getSize());

            return object;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

}
