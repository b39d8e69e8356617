/*
 * Holds the image picker's settings as a Parcelable so they can pass between Android components:
 * texts, colors, camera and selection flags, the maximum count, the folder and the preselected
 * images. A Parcel carries no field names, so writeToParcel and the Parcel constructor must handle
 * the fields in exactly the same order and with the same types. CREATOR calls that constructor on
 * the receiving side. The color getters turn the stored strings into ARGB ints on every call and
 * use defaults when the strings are empty.
 */
package com.nguyenhoanglam.imagepicker.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class ImagePickerConfig implements Parcelable {
    private String title;
    private String subtitle;
    /**
     * Stored as a color string and parsed only when read, so an invalid string is accepted here
     * and fails later in getPrimaryColor.
     */
    private String primaryColor;
    private String toolbarTextColor;
    private boolean useCamera;
    private boolean multiSelect;
    private boolean showTitle;
    private boolean autoSelect;
    private int maxCount;
    private String folderName;
    private String noImagesText;
    private String cameraText;
    private String doneText;
    private Folder folder;
    private boolean showDoneButton;
    private ArrayList<Image> selectedImages;
    private String folderTitle;
    private String doneTitle;

    public ImagePickerConfig() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them, which is not declaration order:
     * folderTitle and doneTitle come third and fourth. Adding, removing or moving a field in one
     * method but not the other shifts every later read and corrupts the restored object.
     */
    protected ImagePickerConfig(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        folderTitle = in.readString();
        doneTitle = in.readString();
        primaryColor = in.readString();
        toolbarTextColor = in.readString();
        // Each boolean travels as one byte, 1 for true and 0 for false, so any nonzero byte reads
        // back as true.
        useCamera = in.readByte() != 0;
        multiSelect = in.readByte() != 0;
        showTitle = in.readByte() != 0;
        autoSelect = in.readByte() != 0;
        maxCount = in.readInt();
        folderName = in.readString();
        noImagesText = in.readString();
        cameraText = in.readString();
        doneText = in.readString();
        folder = in.readParcelable(Folder.class.getClassLoader());
        showDoneButton = in.readByte() != 0;
        // Rebuilt with Image.CREATOR, matching writeTypedList on the writing side.
        selectedImages = in.createTypedArrayList(Image.CREATOR);
    }

    public static final Creator<ImagePickerConfig> CREATOR = new Creator<ImagePickerConfig>() {
        @Override
        public ImagePickerConfig createFromParcel(Parcel in) {
            return new ImagePickerConfig(in);
        }

        @Override
        public ImagePickerConfig[] newArray(int size) {
            return new ImagePickerConfig[size];
        }
    };

    /**
     * Parses the stored string on every call. A null or empty value yields the fixed default;
     * anything else goes to Color.parseColor, which throws IllegalArgumentException for an
     * unrecognized string such as "greenish".
     */
    public int getPrimaryColor() {
        if (TextUtils.isEmpty(primaryColor)) {
            return Color.parseColor("#4CAF50");
        } else {
            return Color.parseColor(primaryColor);
        }
    }

    public void setPrimaryColor(String color) {
        this.primaryColor = color;
    }

    /**
     * Follows the same rule as getPrimaryColor, with its own fixed default when no text color was
     * set.
     */
    public int getToolbarTextColor() {
        if (TextUtils.isEmpty(toolbarTextColor)) {
            return Color.parseColor("#FFFFFF");
        } else {
            return Color.parseColor(toolbarTextColor);
        }
    }

    public void setToolbarTextColor(String color) {
        this.toolbarTextColor = color;
    }

    public boolean isUseCamera() {
        return useCamera;
    }

    public void setUseCamera(boolean useCamera) {
        this.useCamera = useCamera;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setAutoSelect(boolean enabled) {
        this.autoSelect = enabled;
    }

    /**
     * Returned as stored, with no range check here, so a zero or negative value reaches callers
     * unchanged.
     */
    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getNoImagesText() {
        return noImagesText;
    }

    public void setNoImagesText(String noImagesText) {
        this.noImagesText = noImagesText;
    }

    public String getCameraText() {
        return cameraText;
    }

    public void setCameraText(String cameraText) {
        this.cameraText = cameraText;
    }

    public String getDoneText() {
        return doneText;
    }

    public void setDoneText(String doneText) {
        this.doneText = doneText;
    }

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public boolean isShowDoneButton() {
        return showDoneButton;
    }

    public void setShowDoneButton(boolean showDoneButton) {
        this.showDoneButton = showDoneButton;
    }

    /**
     * Returns the field itself, so a caller that changes the list also changes this config.
     */
    public ArrayList<Image> getSelectedImages() {
        return selectedImages;
    }

    public void setSelectedImages(ArrayList<Image> selectedImages) {
        this.selectedImages = selectedImages;
    }

    /**
     * The order of writes here defines the Parcel layout that the protected constructor reads
     * back, so keep both in step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(folderTitle);
        dest.writeString(doneTitle);
        dest.writeString(primaryColor);
        dest.writeString(toolbarTextColor);
        dest.writeByte((byte) (useCamera ? 1 : 0));
        dest.writeByte((byte) (multiSelect ? 1 : 0));
        dest.writeByte((byte) (showTitle ? 1 : 0));
        dest.writeByte((byte) (autoSelect ? 1 : 0));
        dest.writeInt(maxCount);
        dest.writeString(folderName);
        dest.writeString(noImagesText);
        dest.writeString(cameraText);
        dest.writeString(doneText);
        // The nested Folder is written with the same flags and read back with Folder's class
        // loader.
        dest.writeParcelable(folder, flags);
        dest.writeByte((byte) (showDoneButton ? 1 : 0));
        dest.writeTypedList(selectedImages);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
