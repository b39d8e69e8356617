/*
 * Query payload holding a role value and a sales id.
 */
package com.bralevex.app.webservice.user;

import androidx.annotation.Keep;

@Keep
public class UserPropQueryBody
{
	public int role;
	public long sales;
}
