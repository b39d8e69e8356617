/*
 * Result of uploadAttachment: the url returned for the uploaded file.
 */
package com.bralevex.app.webservice.order_v2;

import android.support.annotation.Keep;

@Keep
public class UploadAttachmentValue {
    public String url;
}
