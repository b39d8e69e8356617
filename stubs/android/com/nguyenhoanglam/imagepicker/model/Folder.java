// Stand-in for ImagePicker (not served by Maven Central): only the members this app calls.
package com.nguyenhoanglam.imagepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A folder of images.
 */
public class Folder implements Parcelable {
    private final String folderName;
    private final ArrayList<Image> images;

    public Folder(String folderName) {
        this.folderName = folderName;
        // Unlike the library's Folder, this stub has no getters or setters, so images always stays
        // empty.
        this.images = new ArrayList<>();
    }

    protected Folder(Parcel in) {
        folderName = in.readString();
        images = in.createTypedArrayList(Image.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(folderName);
        dest.writeTypedList(images);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Folder> CREATOR = new Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel in) {
            return new Folder(in);
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };
}
