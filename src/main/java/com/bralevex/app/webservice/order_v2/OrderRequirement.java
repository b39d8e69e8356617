/*
 * Production requirement of an order: size, composition, quantity, dyeing, packaging, remark and
 * an image attachment URL, plus the time it was submitted. It is read through getOrderRequirement
 * and getOrderRequirementHistory and posted by submitOrderRequirement. It also travels as a nested
 * Parcelable inside Order.
 */
package com.bralevex.app.webservice.order_v2;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep
public class OrderRequirement implements Parcelable {

	/** 订单生产需求ID */
	public long orderProductionRequirementId;

	/** 订单ID */
	public long orderId;

	/** 尺寸 */
	public String orderSize;

	/** 成分 */
	public String orderComposition;

	/** 数量 */
	public String orderNumber;

	/** 染色 */
	public String orderDyeing;

	/** 包装 */
	public String orderPackage;

	/** 备注需求描述 */
	public String orderRemark;

	/** 附件Url */
	public String orderImageAttachment;

	/** 提交需求时间 */
	public long submitTime;

	public OrderRequirement() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Every new field must be written
	 * and read at the same position, or later values land in the wrong fields.
	 */
	protected OrderRequirement(Parcel in) {
		orderProductionRequirementId = in.readLong();
		orderId = in.readLong();
		orderSize = in.readString();
		orderComposition = in.readString();
		orderNumber = in.readString();
		orderDyeing = in.readString();
		orderPackage = in.readString();
		orderRemark = in.readString();
		orderImageAttachment = in.readString();
		submitTime = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes both ids, then the seven strings, then submitTime, mirroring the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeLong(orderProductionRequirementId);
		dest.writeLong(orderId);
		dest.writeString(orderSize);
		dest.writeString(orderComposition);
		dest.writeString(orderNumber);
		dest.writeString(orderDyeing);
		dest.writeString(orderPackage);
		dest.writeString(orderRemark);
		dest.writeString(orderImageAttachment);
		dest.writeLong(submitTime);
	}

	/**
	 * Found by readParcelable when Order's Parcel constructor rebuilds its nested requirement.
	 */
	public static final Creator<OrderRequirement> CREATOR = new Creator<OrderRequirement>() {
		@Override
		public OrderRequirement createFromParcel(Parcel in) {
			return new OrderRequirement(in);
		}

		@Override
		public OrderRequirement[] newArray(int size) {
			return new OrderRequirement[size];
		}
	};
}
