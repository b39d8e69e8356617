/*
 * Poster update payload; boxed fields let each value be null.
 */
package com.bralevex.app.webservice.poster_v2;

import androidx.annotation.Keep;

@Keep
public class UpdatePosterBody
{
	public Long fid;
	public String title;
	public String picUrl;
	public Integer position;
	public Long createTime;
}
