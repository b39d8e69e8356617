/*
 * An extra property option: a numeric id and its text content. It is parcelable so lists of
 * options can be carried inside ExtraPropType.
 */
package com.bralevex.app.webservice.user;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class ExtraPropItem implements Parcelable
{
	public int extraInfoID;
	public String extraInfoContent;

	public ExtraPropItem() {    }

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order, id then content, must match the read order in the Parcel constructor.
		dest.writeInt(this.extraInfoID);
		dest.writeString(this.extraInfoContent);
	}

	protected ExtraPropItem(Parcel in)
	{
		this.extraInfoID = in.readInt();
		this.extraInfoContent = in.readString();
	}

	/**
	 * ExtraPropType passes this creator to createTypedArrayList to rebuild its item list.
	 */
	public static final Parcelable.Creator<ExtraPropItem> CREATOR = new Creator<ExtraPropItem>()
	{
		@Override
		public ExtraPropItem createFromParcel(Parcel source)
		{
			return new ExtraPropItem(source);
		}

		@Override
		public ExtraPropItem[] newArray(int size)
		{
			return new ExtraPropItem[size];
		}
	};
}
