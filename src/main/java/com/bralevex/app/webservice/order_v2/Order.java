/*
 * An order as delivered by the order endpoints, which can also be passed between Android
 * components as a Parcelable. It nests the customer and user accounts, the goods Feed, the
 * production requirement and an associated Order, and each is parcelled recursively.
 * getOrderIdDisplay derives a readable label from orderId and orderCreateTime and caches it in
 * orderIdDisplay, and that cached value also travels through the Parcel.
 */
package com.bralevex.app.webservice.order_v2;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.webservice.user.AccountInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Keep
public class Order implements Parcelable {
    public long orderId;
    /**
     * Cache for getOrderIdDisplay; it stays empty until it is computed or filled from a Parcel.
     */
    private String orderIdDisplay;
    public int orderType;
    public long orderCreateTime;
    public long orderModifiedTime;
    // 期望交货时间
    public long orderDesignatedTime;
    // 订单当前步骤
    public int orderCurrentStep;
    public AccountInfo customerInfo;
    public AccountInfo userInfo;
    // 当前订单对应商品信息
    public Feed goodsInfo;
    // 当前订单对应商品码
    public String goodsCode;
    // 订单颜色
    public String orderColor;
    public int release;
    /** 当前订单被取消的原因 */
    public String cancelReason;
    /**
     * 订单生产需求
     */
    public OrderRequirement orderProductionRequirement;
    /**
     * 关联订单
     */
    public Order associatedOrderInfo;

    /**
     * Builds "vf_order_", then the creation date as yyyy_MM_dd_, then the last six hex digits of
     * the MD5 of the decimal orderId (orderId 42 hashes the two-character string "42"). If orderId
     * or orderCreateTime is not positive, it returns orderIdDisplay unchanged, which may be null.
     */
    public String getOrderIdDisplay() {
        if (TextUtils.isEmpty(orderIdDisplay)) {
            synchronized (this) {
                // Checked again inside the lock so that two threads racing past the outer check do
                // not both build the label.
                if (TextUtils.isEmpty(orderIdDisplay) && orderId > 0 && orderCreateTime > 0) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("vf_order_");
                    // DateFormat.format reads orderCreateTime as milliseconds and uses the
                    // device's default time zone, so the date part can differ between zones.
                    builder.append(DateFormat.format("yyyy_MM_dd_", orderCreateTime));
                    try {
                        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                        byte[] resultByteArray = messageDigest.digest(String.valueOf(orderId).getBytes());
                        String strMD5 = "";
                        for (byte byt : resultByteArray) {
                            // Masking with 0xFF turns a negative byte such as -1 into 255, giving
                            // "ff" instead of "ffffffff".
                            String hex = Integer.toHexString(0xFF & byt);
                            // Pads one-digit values so each byte gives two characters: 0x0a gives
                            // "a", which becomes "0a".
                            if (hex.length() == 1) {
                                strMD5 += '0' + hex;
                            } else {
                                strMD5 += hex;
                            }
                        }
                        // The 16-byte digest gives 32 hex characters, so this keeps characters 26
                        // to 31.
                        strMD5 = strMD5.substring(strMD5.length() - 6);
                        builder.append(strMD5);
                        orderIdDisplay = builder.toString();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return orderIdDisplay;
    }

    public Order() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match Order(Parcel) exactly. A field added here must be read at the
     * same position there, or every later field shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(orderId);
        // Writes the associated order recursively, including its own associatedOrderInfo. A null
        // is written as null and read back as null.
        dest.writeParcelable(associatedOrderInfo, flags);
        // The cached label is parcelled so the receiver does not have to recompute it.
        dest.writeString(orderIdDisplay);
        dest.writeInt(orderType);
        dest.writeLong(orderCreateTime);
        dest.writeLong(orderModifiedTime);
        dest.writeLong(orderDesignatedTime);
        dest.writeInt(orderCurrentStep);
        dest.writeParcelable(customerInfo, flags);
        dest.writeParcelable(userInfo, flags);
        dest.writeParcelable(goodsInfo, flags);
        dest.writeString(goodsCode);
        dest.writeString(orderColor);
        dest.writeInt(release);
        dest.writeString(cancelReason);
        dest.writeParcelable(orderProductionRequirement, flags);
    }

    /**
     * Reads fields in the same sequence writeToParcel writes them. Nested parcelables are loaded
     * with their own class loaders.
     */
    protected Order(Parcel in) {
        orderId = in.readLong();
        associatedOrderInfo = in.readParcelable(Order.class.getClassLoader());
        orderIdDisplay = in.readString();
        orderType = in.readInt();
        orderCreateTime = in.readLong();
        orderModifiedTime = in.readLong();
        orderDesignatedTime = in.readLong();
        orderCurrentStep = in.readInt();
        customerInfo = in.readParcelable(AccountInfo.class.getClassLoader());
        userInfo = in.readParcelable(AccountInfo.class.getClassLoader());
        goodsInfo = in.readParcelable(Feed.class.getClassLoader());
        goodsCode = in.readString();
        orderColor = in.readString();
        release = in.readInt();
        cancelReason = in.readString();
        orderProductionRequirement = in.readParcelable(OrderRequirement.class.getClassLoader());
    }

    /**
     * Android calls createFromParcel when unparcelling an Order, including nested ones read back
     * as associatedOrderInfo.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
