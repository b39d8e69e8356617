/*
 * Feed record as public fields; boxed types let any field stay null.
 */
package com.bralevex.app.webservice.feed;

import androidx.annotation.Keep;

@Keep
public class FeedParam
{
	public Long id;
	public String title;
	public String size;
	public String code;
	public Integer state;
	public String composition;
	public Integer category;
	public String technique;
	public Integer hasError;
}
