package com.theartofdev.edmodo.cropper.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;

public class FilterGroup extends GPUImageFilterGroup {

    /**
     * Adds a grayscale and then a colour-invert filter through addFilter(); each new FilterGroup repeats both calls in this
     * order.
     */
    public FilterGroup() {
        addFilter(new GPUImageGrayscaleFilter());
        addFilter(new GPUImageColorInvertFilter());
    }
}
