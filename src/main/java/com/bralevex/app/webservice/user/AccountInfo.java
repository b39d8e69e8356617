/*
 * User profile record returned by the account info, detail and contact endpoints, and nested in
 * paged user lists. It is Parcelable so it can move between Android components. Parceling is
 * positional: writeToParcel writes eighteen fields in declaration order, and the Parcel
 * constructor reads them back in that same order with matching types. Adding, removing or
 * reordering a field means editing both methods together; otherwise every later field is read as
 * the wrong value.
 */
package com.bralevex.app.webservice.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep
public class AccountInfo implements Parcelable{

    public long uid;
    public String account;
    public String phone;
    public String email;
    public String nick;
    public int gender;
    public String avatar;
    public String company;
    public String name;
    public String country;
    public String province;
    public String city;
    public String county;
    public String address;
    public long birthday;
    public int role;
    public long salesmanId;
    public String salesmanMail;

    /**
     * Reads three longs (uid, birthday, salesmanId), two ints (gender, role) and thirteen strings.
     * If a type here differs from writeToParcel, every read after that point is shifted.
     */
    protected AccountInfo(Parcel in) {
        uid = in.readLong();
        account = in.readString();
        phone = in.readString();
        email = in.readString();
        nick = in.readString();
        gender = in.readInt();
        avatar = in.readString();
        company = in.readString();
        name = in.readString();
        country = in.readString();
        province = in.readString();
        city = in.readString();
        county = in.readString();
        address = in.readString();
        birthday = in.readLong();
        role = in.readInt();
        salesmanId = in.readLong();
        salesmanMail = in.readString();
    }

    public static final Creator<AccountInfo> CREATOR = new Creator<AccountInfo>() {
        @Override
        public AccountInfo createFromParcel(Parcel in) {
            return new AccountInfo(in);
        }

        @Override
        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public AccountInfo(){

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uid);
        dest.writeString(account);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(nick);
        dest.writeInt(gender);
        dest.writeString(avatar);
        dest.writeString(company);
        dest.writeString(name);
        dest.writeString(country);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(county);
        dest.writeString(address);
        dest.writeLong(birthday);
        dest.writeInt(role);
        dest.writeLong(salesmanId);
        dest.writeString(salesmanMail);
    }
}
