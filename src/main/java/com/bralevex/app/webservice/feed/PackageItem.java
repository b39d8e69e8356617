/*
 * A package line item (amount, colour attribute, unit name) that can be carried in a Parcel. The
 * nested attribute type parcels its single colour string. writeToParcel and the Parcel
 * constructors must write and read fields in the same order, or later values shift.
 */
package com.bralevex.app.webservice.feed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class PackageItem implements Parcelable
{
	public int goodsAmount;
	public GoodsAttribute goodsAttr;
	public String goodsUnitName;

	@Keep
	public static class GoodsAttribute implements Parcelable
	{
		public String color;

		public GoodsAttribute() {    }

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(this.color);
		}

		protected GoodsAttribute(Parcel in)
		{
			this.color = in.readString();
		}

		public static final Parcelable.Creator<GoodsAttribute> CREATOR = new Creator<GoodsAttribute>()
		{
			@Override
			public GoodsAttribute createFromParcel(Parcel source)
			{
				return new GoodsAttribute(source);
			}

			@Override
			public GoodsAttribute[] newArray(int size)
			{
				return new GoodsAttribute[size];
			}
		};
	}

	public PackageItem() {    }

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(this.goodsAmount);
		// writeParcelable stores the class name with the object, so a null attribute round-trips
		// as null. The reader at the constructor needs GoodsAttribute's class loader to resolve
		// it.
		dest.writeParcelable(this.goodsAttr, flags);
		dest.writeString(this.goodsUnitName);
	}

	protected PackageItem(Parcel in)
	{
		this.goodsAmount = in.readInt();
		this.goodsAttr = in.readParcelable(GoodsAttribute.class.getClassLoader());
		this.goodsUnitName = in.readString();
	}

	public static final Parcelable.Creator<PackageItem> CREATOR = new Creator<PackageItem>()
	{
		@Override
		public PackageItem createFromParcel(Parcel source)
		{
			return new PackageItem(source);
		}

		@Override
		public PackageItem[] newArray(int size)
		{
			return new PackageItem[size];
		}
	};
}
