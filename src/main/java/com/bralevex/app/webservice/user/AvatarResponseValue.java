/*
 * Response to an avatar upload, carrying the new avatar value.
 */
package com.bralevex.app.webservice.user;

import android.support.annotation.Keep;

@Keep
public class AvatarResponseValue {
    public String avatar;
}
