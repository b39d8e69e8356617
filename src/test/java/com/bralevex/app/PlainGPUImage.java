package com.bralevex.app;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * A plain stand-in for the GPU, a device that the host (Robolectric on the JVM) lacks: GPUImage's
 * filtered bitmap waits for an OpenGL ES frame that is never drawn here, so it is handed back as a
 * copy of the image GPUImage holds, with no filter drawn (as the BlurView stand-in draws no blur).
 */
@Implements(GPUImage.class)
public class PlainGPUImage {
    @RealObject
    private GPUImage gpuImage;

    @Implementation
    protected Bitmap getBitmapWithFilterApplied() {
        Bitmap image = ReflectionHelpers.getField(gpuImage, "mCurrentBitmap");
        return image.copy(image.getConfig(), false);
    }
}
