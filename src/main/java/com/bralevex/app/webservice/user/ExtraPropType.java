/*
 * Extra property type with id, title, a single-select flag stored as an int, and its option list.
 * It is parcelable, with the options nested.
 */
package com.bralevex.app.webservice.user;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class ExtraPropType implements Parcelable
{
	public int typeId;
	public String typeTitle;
	public int singleSelect;
	public List<ExtraPropItem> items;

	public ExtraPropType() {}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(this.typeId);
		dest.writeString(this.typeTitle);
		dest.writeInt(this.singleSelect);
		// Writes the count and then each item, or -1 for a null list. createTypedArrayList reads
		// the -1 back as null.
		dest.writeTypedList(this.items);
	}

	protected ExtraPropType(Parcel in)
	{
		this.typeId = in.readInt();
		this.typeTitle = in.readString();
		this.singleSelect = in.readInt();
		this.items = in.createTypedArrayList(ExtraPropItem.CREATOR);
	}

	public static final Parcelable.Creator<ExtraPropType> CREATOR = new Creator<ExtraPropType>()
	{
		// These methods lack @Override but still implement Creator.
		public ExtraPropType createFromParcel(Parcel source)
		{
			return new ExtraPropType(source);
		}

		public ExtraPropType[] newArray(int size)
		{
			return new ExtraPropType[size];
		}
	};
}
