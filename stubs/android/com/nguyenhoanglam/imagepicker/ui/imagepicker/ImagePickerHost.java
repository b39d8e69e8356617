// Stand-in for ImagePicker (not served by Maven Central): only the members this app calls.
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

/**
 * The screen that hosts the picker's lists (ImagePickerActivity).
 */
public interface ImagePickerHost {
}
