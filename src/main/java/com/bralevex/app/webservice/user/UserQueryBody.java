/*
 * Query payload carrying a single account string.
 */
package com.bralevex.app.webservice.user;

import androidx.annotation.Keep;

@Keep
public class UserQueryBody  {
    public String account;
}
