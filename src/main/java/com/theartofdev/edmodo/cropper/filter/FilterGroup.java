package com.theartofdev.edmodo.cropper.filter;

import jp.co.cyberagent.android.gpuimage.b_2;
import jp.co.cyberagent.android.gpuimage.d_2;
import jp.co.cyberagent.android.gpuimage.e_2;

public class FilterGroup extends d_2 {

    /**
     * Adds an e_2 and then a b_2 through a(); each new FilterGroup repeats both calls in this
     * order.
     */
    public FilterGroup() {
        a(new e_2());
        a(new b_2());
    }
}
