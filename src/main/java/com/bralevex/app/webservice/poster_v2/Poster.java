/*
 * Poster record with two static helpers that fill views: the picture URL into a Fresco drawee
 * view, and the creation time as a date.
 */
package com.bralevex.app.webservice.poster_v2;

import android.widget.TextView;

import androidx.annotation.Keep;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.Date;

@Keep
public class Poster
{
	public long fid;
	public int position;
	public String picUrl;
	public String title;
	public long createTime;
	public int visibility;

	/**
	 * A null view is ignored.
	 */
	public static void loadPicture(SimpleDraweeView draweeView, String url)
	{
		if (null != draweeView)
			draweeView.setImageURI(url);
	}

	/**
	 * time is milliseconds since the epoch, formatted with the default locale's date style and no
	 * time of day.
	 */
	public static void formatTime(TextView textView, long time)
	{
		if (null != textView)
			textView.setText(SimpleDateFormat.getDateInstance().format(new Date(time)));
	}
}
