/*
 * Latest-version details returned by the update endpoint. It is Parcelable so it can be passed
 * between Android components. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them: versionCode, versionName, description, url.
 */
package com.bralevex.app.webservice.update;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep
public class VersionInfo implements Parcelable {
    public int versionCode;
    public String versionName;
    public String description;
    public String url;

    protected VersionInfo(Parcel in) {
        versionCode = in.readInt();
        versionName = in.readString();
        description = in.readString();
        url = in.readString();
    }

    /**
     * CREATOR is the static field Android looks up to rebuild instances from a Parcel.
     */
    public static final Creator<VersionInfo> CREATOR = new Creator<VersionInfo>() {
        @Override
        public VersionInfo createFromParcel(Parcel in) {
            return new VersionInfo(in);
        }

        @Override
        public VersionInfo[] newArray(int size) {
            return new VersionInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets callers build an empty instance and fill the public fields directly.
     */
    public VersionInfo() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(description);
        dest.writeString(url);
    }
}
